/*
 * Reports whether the running Android API level is at least 11 (Honeycomb) or at least 9, by
 * comparing Build.VERSION.SDK_INT.
 */
package com.peltadex.wasp;

import android.os.Build;

final class AppUtils {
    
    private static final int SDK_HONEYCOMB_API_LEVEL = 11;
    private static final int SDK_NINE_API_LEVEL = 9;

    public static boolean isHoneycombPlus() {
        return Build.VERSION.SDK_INT >= SDK_HONEYCOMB_API_LEVEL;
    }

    public static boolean isNinePlus() {
        return Build.VERSION.SDK_INT >= SDK_NINE_API_LEVEL;
    }

}
