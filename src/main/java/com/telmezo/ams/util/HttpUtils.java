package com.telmezo.ams.util;

import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * HTTP helpers.
 */
public class HttpUtils {

    private static final String TAG = "IMS:HttpUtils";
    private static final int MAX_REDIRECTS = 10;
    private static final int TIMEOUT = 5000;
    /** The most the caller waits for the whole chain. */
    private static final long TOTAL_TIMEOUT = 15000;

    /**
     * Follows the HTTP redirects of a link (short links, sharing links) and gives the address they
     * end at. The chain stops at the first answer that is no redirect, at a redirect to another
     * scheme (that target is returned, for example an "ims://play?..." link), or after ten hops.
     * On any failure the last address reached is returned, the given one at worst. Called on the
     * main thread, the requests run on a worker thread while the caller waits.
     */
    public static Uri followRedirectsOf(final Uri uri) {
        if (uri == null) {
            return null;
        }
        final Uri[] last = { uri };
        Callable<Uri> follow = new Callable<Uri>() {
            @Override
            public Uri call() {
                return follow(uri, last);
            }
        };
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return follow(uri, last);
        }
        FutureTask<Uri> task = new FutureTask<Uri>(follow);
        new Thread(task, "followRedirects").start();
        try {
            return task.get(TOTAL_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Log.w(TAG, "Could not follow redirects of " + uri, e.getCause());
        } catch (TimeoutException e) {
            task.cancel(true);
            Log.w(TAG, "Following redirects of " + uri + " took too long.");
        }
        synchronized (last) {
            return last[0];
        }
    }

    private static Uri follow(Uri uri, Uri[] last) {
        Uri current = uri;
        for (int hop = 0; hop < MAX_REDIRECTS; hop++) {
            String scheme = current.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                break;
            }
            HttpURLConnection conn = null;
            String location;
            try {
                URL url = new URL(current.toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setRequestMethod("GET");
                int code = conn.getResponseCode();
                if (code < 300 || code >= 400) {
                    break;
                }
                location = conn.getHeaderField("Location");
                if (location == null || location.length() == 0) {
                    break;
                }
                if (Uri.parse(location).getScheme() == null) {
                    // relative to the address that answered
                    location = new URL(url, location).toString();
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not follow " + current + ": " + e);
                break;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            current = Uri.parse(location);
            synchronized (last) {
                last[0] = current;
            }
        }
        return current;
    }
}
