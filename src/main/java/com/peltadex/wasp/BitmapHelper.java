package com.peltadex.wasp;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images by url on background threads and keeps them in a memory cache.
 * <p>
 * An image is first written to a file in the application's cache folder: remote urls are
 * downloaded, local content goes through {@link LocalThumbnails}, or a given
 * {@link BitmapLoader} writes it. The file is then decoded (subsampled to at most
 * {@link #MAX_BITMAP_SIZE} pixels a side) and put in the memory cache. Observers registered for
 * a url are told once, with the bitmap or with null when loading failed; they pass the result to
 * the UI thread through their own handler. Several observers of a url that is still loading share
 * one load.
 */
public class BitmapHelper {

    private static final String TAG = "BitmapHelper";

    /** Longest side of a decoded bitmap, in pixels. */
    static final int MAX_BITMAP_SIZE = 1024;
    /** Files older than this are fetched again. */
    private static final long DISK_CACHE_MAX_AGE_MS = 24L * 60 * 60 * 1000;
    private static final int LOADER_THREADS = 3;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;
    private static final String CACHE_DIR_NAME = "wasp";

    private static BitmapHelper instance;

    private final LruCache<String, Bitmap> memoryCache;
    /** Loads in progress, by url; each one notifies the observers waiting for it. */
    private final Map<String, PendingLoad> pendingLoads = new HashMap<String, PendingLoad>();
    private final ExecutorService executor;

    public static synchronized BitmapHelper getInstance() {
        if (instance == null) {
            instance = new BitmapHelper();
        }
        return instance;
    }

    private BitmapHelper() {
        // An eighth of the heap, counted in kilobytes.
        int cacheSizeKb = (int) Math.max(1024, Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, BitmapUtils.byteCount(value) / 1024);
            }
        };
        executor = Executors.newFixedThreadPool(LOADER_THREADS, new ThreadFactory() {
            private int count = 0;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "wasp-loader-" + (++count));
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
    }

    /**
     * The cached bitmap for the url, or null when it is not loaded (or was recycled).
     */
    public Bitmap getBitmap(String url) {
        if (url == null) {
            return null;
        }
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null && !BitmapUtils.isBitmapValid(bitmap)) {
            memoryCache.remove(url);
            return null;
        }
        return bitmap;
    }

    public boolean containsKey(String url) {
        return getBitmap(url) != null;
    }

    /**
     * Drops every bitmap from memory. The bitmaps are not recycled, since views may still show
     * them; the files on disk stay.
     */
    public void clearCache() {
        memoryCache.evictAll();
    }

    /**
     * Loads the observer's url, with the observer's BitmapMeta when it has one.
     */
    public void registerBitmapObserver(Context context, UrlHolder observer) {
        registerBitmapObserver(context, observer.getUrl(), observer, null);
    }

    /**
     * Tells the observer about the bitmap of the url: at once when it is cached, else when the
     * load ends. A non-null loader writes the image file instead of the built-in download or
     * local thumbnailing.
     */
    public void registerBitmapObserver(Context context, String url, UrlHolder observer,
                                       BitmapLoader loader) {
        if (url == null || observer == null) {
            return;
        }
        Bitmap cached = getBitmap(url);
        if (cached != null) {
            observer.update(null, cached);
            return;
        }
        BitmapMeta meta;
        if (observer instanceof BitmapObserver
                && url.equals(((BitmapObserver) observer).getBitmapMeta().getImageUri())) {
            meta = ((BitmapObserver) observer).getBitmapMeta();
        } else {
            meta = new BitmapMeta(url);
        }
        PendingLoad load;
        boolean start = false;
        synchronized (pendingLoads) {
            load = pendingLoads.get(url);
            if (load == null) {
                load = new PendingLoad(url);
                pendingLoads.put(url, load);
                start = true;
            }
            load.addObserver(observer);
        }
        if (start) {
            executor.execute(new LoadTask(context.getApplicationContext(), meta, loader, load));
        }
    }

    private void finish(PendingLoad load, Bitmap bitmap) {
        if (bitmap != null) {
            memoryCache.put(load.url, bitmap);
        }
        synchronized (pendingLoads) {
            // Observers added from here on find the bitmap in the cache.
            pendingLoads.remove(load.url);
        }
        load.publish(bitmap);
    }

    private Bitmap load(Context context, BitmapMeta meta, BitmapLoader loader) {
        String url = meta.getImageUri();
        File dir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "Cannot create " + dir);
            return null;
        }
        String name = BitmapUtils.cacheFileName(url);
        File file = new File(dir, name);
        boolean fresh = file.isFile() && file.length() > 0
                && System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_AGE_MS;
        if (!fresh) {
            File tmp = new File(dir, name + ".tmp");
            tmp.delete();
            if (loader != null) {
                loader.load(context, url, tmp);
            } else if (BitmapUtils.isRemoteUrl(url)) {
                download(url, tmp);
            } else {
                LocalThumbnails.saveLocalThumbnail(context, meta, tmp);
            }
            if (tmp.isFile() && tmp.length() > 0) {
                file.delete();
                if (!tmp.renameTo(file)) {
                    tmp.delete();
                }
            } else {
                tmp.delete();
                if (loader == null && !BitmapUtils.isRemoteUrl(url)) {
                    // A plain local image file that no thumbnail was made for.
                    return BitmapUtils.decodeFile(new File(BitmapUtils.toLocalPath(url)),
                            MAX_BITMAP_SIZE);
                }
            }
        }
        return BitmapUtils.decodeFile(file, MAX_BITMAP_SIZE);
    }

    private void download(String url, File outFile) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP " + status + " for " + url);
                return;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot load " + url + ": " + e.getMessage());
            outFile.delete();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * The observers waiting for one url.
     */
    private static class PendingLoad extends Observable {
        final String url;

        PendingLoad(String url) {
            this.url = url;
        }

        void publish(Bitmap bitmap) {
            setChanged();
            notifyObservers(bitmap);
            deleteObservers();
        }
    }

    private class LoadTask implements Runnable {
        private final Context context;
        private final BitmapMeta meta;
        private final BitmapLoader loader;
        private final PendingLoad pending;

        LoadTask(Context context, BitmapMeta meta, BitmapLoader loader, PendingLoad pending) {
            this.context = context;
            this.meta = meta;
            this.loader = loader;
            this.pending = pending;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                bitmap = load(context, meta, loader);
            } catch (RuntimeException e) {
                Log.w(TAG, "Cannot load " + meta.getImageUri(), e);
            } catch (OutOfMemoryError e) {
                memoryCache.evictAll();
                Log.w(TAG, "Out of memory loading " + meta.getImageUri());
            }
            finish(pending, bitmap);
        }
    }
}
