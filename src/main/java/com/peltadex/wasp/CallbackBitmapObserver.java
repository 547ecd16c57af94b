package com.peltadex.wasp;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.Observable;

/**
 * Hands a loaded bitmap to a callback, on the thread of the given handler, if the callback still
 * wants that url. The loaded bitmap is in BitmapHelper's cache either way, so a callback that
 * wants nothing back still fills the cache.
 */
public class CallbackBitmapObserver implements UrlHolder {

    public interface BitmapCallback {
        /** Asked on the handler's thread before the bitmap is handed over. */
        boolean stillNeedsUrl(String url);

        void receiveBitmap(String url, Bitmap bitmap);
    }

    private final BitmapCallback callback;
    private final String url;
    private final Handler handler;

    public CallbackBitmapObserver(BitmapCallback callback, String url, Handler handler) {
        this.callback = callback;
        this.url = url;
        this.handler = handler;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (!(data instanceof Bitmap)) {
            return;
        }
        final Bitmap bitmap = (Bitmap) data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (BitmapUtils.isBitmapValid(bitmap) && callback.stillNeedsUrl(url)) {
                    callback.receiveBitmap(url, bitmap);
                }
            }
        });
    }
}
