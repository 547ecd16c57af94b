package com.telmezo.ams.util;

import android.util.Log;

/**
 * Thin front for android.util.Log, so the app's log calls go through one place.
 */
public class LogWrapper {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    /**
     * Same answer as Log.isLoggable. A tag the platform rejects (too long on old releases) counts
     * as not loggable instead of throwing.
     */
    public static boolean isLoggable(String tag, int level) {
        try {
            return Log.isLoggable(tag, level);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
