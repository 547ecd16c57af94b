package com.peltadex.wasp;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.WeakHashMap;

/**
 * Puts a loaded bitmap into an ImageView. The view is set on the thread of the given handler,
 * which then receives the message {@link #MSG_BITMAP_SET}.
 * <p>
 * Views in lists are reused: when a newer observer has been made for the same view with another
 * url, the older one leaves the view alone.
 */
public class BitmapObserver implements UrlHolder {

    /** Sent to the handler after the bitmap has been put into the view. */
    public static final int MSG_BITMAP_SET = 10000;

    /** The url each view waits for, from the newest observer made for it. */
    private static final Map<ImageView, String> WANTED_URLS =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private final WeakReference<ImageView> imageViewRef;
    private final BitmapMeta bitmapMeta;
    private final Handler handler;

    public BitmapObserver(ImageView imageView, BitmapMeta bitmapMeta, Handler handler) {
        this.imageViewRef = new WeakReference<ImageView>(imageView);
        this.bitmapMeta = bitmapMeta;
        this.handler = handler;
        if (imageView != null) {
            WANTED_URLS.put(imageView, bitmapMeta.getImageUri());
        }
    }

    @Override
    public String getUrl() {
        return bitmapMeta.getImageUri();
    }

    public BitmapMeta getBitmapMeta() {
        return bitmapMeta;
    }

    /**
     * Called by BitmapHelper, on any thread, with the loaded bitmap (null when loading failed).
     */
    @Override
    public void update(Observable observable, Object data) {
        if (!(data instanceof Bitmap)) {
            return;
        }
        final Bitmap bitmap = (Bitmap) data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ImageView imageView = imageViewRef.get();
                if (imageView == null || !BitmapUtils.isBitmapValid(bitmap)) {
                    return;
                }
                String wanted = WANTED_URLS.get(imageView);
                if (wanted != null && !wanted.equals(getUrl())) {
                    // The view shows another item by now.
                    return;
                }
                imageView.setImageBitmap(bitmap);
                handler.sendEmptyMessage(MSG_BITMAP_SET);
            }
        });
    }
}
