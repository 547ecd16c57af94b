package com.telmezo.ams.util;

import android.util.Log;

/**
 * Reports exceptions that the caller recovers from (for example a media header that cannot be
 * read completely).
 */
public class Debug {

    private static final String TAG = "IMS:Debug";

    public static void warning(Exception e) {
        Log.w(TAG, e == null ? "warning" : e.toString(), e);
    }
}
