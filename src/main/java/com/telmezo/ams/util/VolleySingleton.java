/*
 * Keeps one process-wide Volley request queue and an ImageLoader backed by LruBitmapCache, both
 * built on the first getInstance call. The loadImage overloads all end in one method that picks a
 * listener: without an ImageView it only posts a result code to an optional Handler, with one it
 * also sets the bitmap or a placeholder image. The cancel and clear methods act on the same shared
 * ImageLoader, so they affect every caller.
 */
package com.telmezo.ams.util;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    /**
     * Sent as empty-message what codes to a caller's Handler from the image listeners.
     */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_ERROR = -1;

    private static VolleySingleton mInstance = null;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Static and written only by the constructor, so it holds the context from the first
     * getInstance call.
     */
    private static Context mCtx;

    private VolleySingleton(Context context) {
        // mCtx has to be set before getRequestQueue, which builds the queue from it.
        mCtx = context;
        mRequestQueue = getRequestQueue();

        mImageLoader = new ImageLoader(mRequestQueue,
                new LruBitmapCache(context));
    }

    /**
     * Synchronized so concurrent first calls create a single instance; contexts passed on later
     * calls are ignored.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public boolean containsKey(String imageUrl) {
        // Asks the loader whether this URL is cached under max width and height 0.
        return mImageLoader.isCached(imageUrl, 0, 0);
    }

    public ImageLoader.ImageContainer loadImage(String imageUrl, Request.Priority priority,
            boolean doCacheToDisk, boolean doNotPrune) {
        // With no view and no handler the listener does nothing, so no one is notified of the
        // outcome.
        return loadImage(imageUrl, priority, doCacheToDisk, null, 0, 0, doNotPrune);
    }

    public ImageLoader.ImageContainer loadImage(String imageUrl, Request.Priority priority,
            boolean doCacheToDisk, final ImageView gridIcon, final int defaultImageResId,
            final int errorImageResId, final boolean doNotPrune) {
        return loadImage(imageUrl, priority, doCacheToDisk, gridIcon, defaultImageResId, errorImageResId, null, doNotPrune);
    }

    public ImageLoader.ImageContainer loadImage(final String imageUrl, Request.Priority priority,
            boolean doCacheToDisk, final ImageView gridIcon,
            final int defaultImageResId, final int errorImageResId,
            final Handler handler, final boolean doNotPrune) {
        ImageLoader imageLoader = getImageLoader();

        ImageLoader.ImageListener iListener;
        // Without a view only the handler hears the outcome, and onResponse reports RESPONSE_OK
        // even when the bitmap is null.
        if (gridIcon == null) {
            iListener = new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (handler != null) {
                        handler.sendEmptyMessage(RESPONSE_ERROR);
                    }
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response,
                        boolean isImmediate) {
                    if (handler != null) {
                        handler.sendEmptyMessage(RESPONSE_OK);
                    }
                }
            };
        } else {
            iListener = new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (errorImageResId != 0) {
                        gridIcon.setImageResource(errorImageResId);
                    }

                    if (handler != null) {
                        handler.sendEmptyMessage(RESPONSE_ERROR);
                    }
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response,
                        boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        Object tag = gridIcon.getTag();
                        // The bitmap is applied only if the view's tag still equals this URL, so
                        // callers must tag the view with the URL first; a view since reused for
                        // another URL keeps its image and the handler gets no RESPONSE_OK.
                        if (imageUrl.equals(tag)) {
                            gridIcon.setImageBitmap(response.getBitmap());

                            if (handler != null) {
                                handler.sendEmptyMessage(RESPONSE_OK);
                            }
                        }
                    } else if (defaultImageResId != 0) {
                        gridIcon.setImageResource(defaultImageResId);
                    }
                }
            };
        }

        // Priority, disk caching and pruning flags go straight to the loader; the returned
        // container represents this request.
        return imageLoader.get(imageUrl, iListener, priority, doCacheToDisk,
                doNotPrune);
    }

    /**
     * Cancels the shared loader's requests of the given priority.
     */
    public void cancelPrefetching(Request.Priority priority) {
        ImageLoader imageLoader = getImageLoader();
        imageLoader.cancelRequests(priority);
    }

    public void cancel(String url) {
        ImageLoader imageLoader = getImageLoader();
        imageLoader.cancelRequest(url);
    }

    /**
     * Clears the shared loader, affecting every caller of the singleton.
     */
    public void clearCache() {
        getImageLoader().clear();
    }
}
