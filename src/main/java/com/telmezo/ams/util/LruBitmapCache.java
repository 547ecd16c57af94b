package com.telmezo.ams.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The memory cache of the image loader: bitmaps up to an eighth of the memory the system gives the
 * app, sized in bytes, least recently used first out.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    /** Used when the memory class can't be read. */
    private static final int DEFAULT_MEMORY_CLASS_MB = 16;

    public LruBitmapCache(Context context) {
        super(getCacheSize(context));
    }

    /**
     * An eighth of the app's memory class, in bytes.
     */
    private static int getCacheSize(Context context) {
        int memoryClassMb = DEFAULT_MEMORY_CLASS_MB;
        ActivityManager am = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getMemoryClass() > 0) {
            memoryClassMb = am.getMemoryClass();
        }
        return memoryClassMb * 1024 * 1024 / 8;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            put(url, bitmap);
        }
    }
}
