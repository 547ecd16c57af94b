// Stand-in for the changed Volley's com.android.volley.toolbox.ImageLoader: only the members the app calls (get with priority and cache flags, isCached, cancelRequests, cancelRequest, clear, ImageCache, ImageListener, ImageContainer).
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loads images over HTTP on the queue's threads, decodes them with BitmapFactory and hands them to
 * the listeners on the main looper. Requests for the same URL made while one is running share it.
 * A loaded image goes into the {@link ImageCache} when asked to; an image asked for with
 * doNotPrune is also held by the loader itself, so the cache's eviction never drops it, until
 * {@link #clear()}.
 */
public class ImageLoader {

    /** The memory cache the loader reads from and fills; keys are made by the loader. */
    public interface ImageCache {
        Bitmap getBitmap(String key);

        void putBitmap(String key, Bitmap bitmap);
    }

    /**
     * Told of the result of {@link ImageLoader#get}. onResponse is called once at once from get
     * (isImmediate true; the bitmap is null when it is not cached yet), and again from the main
     * looper when the image has been loaded (isImmediate false). onErrorResponse is called instead
     * of the second call when the load fails.
     */
    public interface ImageListener {
        void onResponse(ImageContainer response, boolean isImmediate);

        void onErrorResponse(VolleyError error);
    }

    /** What one {@link ImageLoader#get} call returns: the bitmap once it is there. */
    public class ImageContainer {
        private volatile Bitmap mBitmap;
        private final ImageListener mListener;

        ImageContainer(Bitmap bitmap, ImageListener listener) {
            mBitmap = bitmap;
            mListener = listener;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    /** One running load and the callers waiting for it. */
    private static class Batch {
        final ImageRequest request;
        final List<ImageContainer> containers = new ArrayList<ImageContainer>();
        boolean shouldCache;
        boolean doNotPrune;

        Batch(ImageRequest request) {
            this.request = request;
        }
    }

    private static final int MAX_REDIRECTS = 5;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 20000;

    private final RequestQueue mQueue;
    private final ImageCache mCache;
    private final Map<String, Bitmap> mPinned = new HashMap<String, Bitmap>();
    private final Map<String, Batch> mInFlight = new HashMap<String, Batch>();

    public ImageLoader(RequestQueue queue, ImageCache cache) {
        mQueue = queue;
        mCache = cache;
    }

    /** Whether the image of this URL, cached for that size (0 for no limit), is in memory. */
    public boolean isCached(String url, int maxWidth, int maxHeight) {
        if (url == null) {
            return false;
        }
        synchronized (this) {
            return cachedBitmap(cacheKey(url, maxWidth, maxHeight)) != null;
        }
    }

    /**
     * Returns the image of the URL through the listener (see {@link ImageListener}), loading it
     * with the given priority if it is not in memory.
     *
     * @param shouldCache put the loaded image into the {@link ImageCache}
     * @param doNotPrune  keep the image in memory beyond the cache's eviction, until {@link #clear()}
     */
    public ImageContainer get(String url, ImageListener listener, Request.Priority priority,
            boolean shouldCache, boolean doNotPrune) {
        if (url == null || url.length() == 0) {
            ImageContainer empty = new ImageContainer(null, listener);
            if (listener != null) {
                listener.onErrorResponse(new VolleyError("No image URL"));
            }
            return empty;
        }
        final String key = cacheKey(url, 0, 0);

        Bitmap cached;
        synchronized (this) {
            cached = cachedBitmap(key);
            if (cached != null && doNotPrune) {
                mPinned.put(key, cached);
            }
        }
        ImageContainer container = new ImageContainer(cached, listener);
        // Called before the load is queued, so the loaded image always comes after this call.
        if (listener != null) {
            listener.onResponse(container, true);
        }
        if (cached != null) {
            return container;
        }

        Bitmap arrived = null;
        synchronized (this) {
            arrived = cachedBitmap(key);
            if (arrived == null) {
                Batch batch = mInFlight.get(key);
                if (batch == null) {
                    batch = new Batch(new ImageRequest(key, url, priority));
                    mInFlight.put(key, batch);
                    mQueue.add(batch.request);
                }
                batch.containers.add(container);
                batch.shouldCache |= shouldCache;
                batch.doNotPrune |= doNotPrune;
            } else if (doNotPrune) {
                mPinned.put(key, arrived);
            }
        }
        if (arrived != null) {
            // Loaded by another caller between the two looks.
            container.mBitmap = arrived;
            if (listener != null) {
                listener.onResponse(container, false);
            }
        }
        return container;
    }

    /** Cancels the running loads that were asked for with this priority; their listeners hear nothing more. */
    public void cancelRequests(Request.Priority priority) {
        synchronized (this) {
            Iterator<Batch> it = mInFlight.values().iterator();
            while (it.hasNext()) {
                Batch batch = it.next();
                if (batch.request.getPriority() == priority) {
                    batch.request.cancel();
                    it.remove();
                }
            }
        }
    }

    /** Cancels the running load of this URL, if any; its listeners hear nothing more. */
    public void cancelRequest(String url) {
        if (url == null) {
            return;
        }
        synchronized (this) {
            Batch batch = mInFlight.remove(cacheKey(url, 0, 0));
            if (batch != null) {
                batch.request.cancel();
            }
        }
    }

    /** Cancels every running load and lets go of the images held for doNotPrune. */
    public void clear() {
        synchronized (this) {
            for (Batch batch : mInFlight.values()) {
                batch.request.cancel();
            }
            mInFlight.clear();
            mPinned.clear();
        }
    }

    private Bitmap cachedBitmap(String key) {
        Bitmap bitmap = mPinned.get(key);
        if (bitmap == null && mCache != null) {
            bitmap = mCache.getBitmap(key);
        }
        return bitmap;
    }

    private static String cacheKey(String url, int maxWidth, int maxHeight) {
        return maxWidth + "x" + maxHeight + ":" + url;
    }

    /** Main looper: the load of key finished. */
    private void onLoaded(ImageRequest request, Bitmap bitmap) {
        List<ImageContainer> waiting;
        synchronized (this) {
            Batch batch = mInFlight.get(request.mKey);
            if (batch == null || batch.request != request) {
                return;
            }
            mInFlight.remove(request.mKey);
            if (batch.shouldCache && mCache != null) {
                mCache.putBitmap(request.mKey, bitmap);
            }
            if (batch.doNotPrune) {
                mPinned.put(request.mKey, bitmap);
            }
            waiting = batch.containers;
        }
        for (ImageContainer container : waiting) {
            container.mBitmap = bitmap;
            if (container.mListener != null) {
                container.mListener.onResponse(container, false);
            }
        }
    }

    /** Main looper: the load of key failed. */
    private void onFailed(ImageRequest request, VolleyError error) {
        List<ImageContainer> waiting;
        synchronized (this) {
            Batch batch = mInFlight.get(request.mKey);
            if (batch == null || batch.request != request) {
                return;
            }
            mInFlight.remove(request.mKey);
            waiting = batch.containers;
        }
        for (ImageContainer container : waiting) {
            if (container.mListener != null) {
                container.mListener.onErrorResponse(error);
            }
        }
    }

    /** Fetches the bytes of a URL and decodes them into a Bitmap. */
    private class ImageRequest extends Request<Bitmap> {
        final String mKey;

        ImageRequest(String key, String url, Priority priority) {
            super(url, priority);
            mKey = key;
        }

        @Override
        protected Bitmap perform() throws VolleyError {
            byte[] data = fetch(getUrl());
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                throw new VolleyError("Not a decodable image: " + getUrl());
            }
            return bitmap;
        }

        @Override
        protected void deliverResponse(Bitmap response) {
            onLoaded(this, response);
        }

        @Override
        protected void deliverError(VolleyError error) {
            onFailed(this, error);
        }
    }

    private static byte[] fetch(String address) throws VolleyError {
        try {
            URL url = new URL(address);
            for (int hop = 0; ; hop++) {
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                HttpURLConnection http = connection instanceof HttpURLConnection
                        ? (HttpURLConnection) connection : null;
                try {
                    if (http != null) {
                        // Redirects are followed here so that http to https hops work too.
                        http.setInstanceFollowRedirects(false);
                        int code = http.getResponseCode();
                        if (code >= 300 && code < 400) {
                            String location = http.getHeaderField("Location");
                            if (location != null && hop < MAX_REDIRECTS) {
                                url = new URL(url, location);
                                continue;
                            }
                        }
                        if (code < 200 || code >= 300) {
                            throw new VolleyError("HTTP " + code + " for " + address);
                        }
                    }
                    InputStream in = connection.getInputStream();
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                        return out.toByteArray();
                    } finally {
                        in.close();
                    }
                } finally {
                    if (http != null) {
                        http.disconnect();
                    }
                }
            }
        } catch (IOException e) {
            throw new VolleyError("Could not load " + address + ": " + e.getMessage(), e);
        }
    }
}
