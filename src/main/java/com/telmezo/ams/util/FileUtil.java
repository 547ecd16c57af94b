package com.telmezo.ams.util;

import android.content.Context;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AmsConstants;

import java.io.File;

/**
 * File and path helpers.
 */
public class FileUtil {

    /** Extension given to media whose URL shows none: the gateway streams it as video. */
    private static final String DEFAULT_SUFFIX = "mp4";

    /**
     * The application's cache directory as an absolute path ending with "/", so a file name can be
     * appended directly. Without an application context the fallback cache directory is used.
     */
    public static String getCacheDir() {
        String dir = null;
        Context context = AmsApplication.getContext();
        if (context != null) {
            File cache = context.getCacheDir();
            if (cache != null) {
                dir = cache.getAbsolutePath();
            }
        }
        if (dir == null) {
            dir = AmsConstants.IMEDIASHARE_FALLBACK_CACHE_DIR;
        }
        return dir.endsWith("/") ? dir : dir + "/";
    }

    /**
     * The file extension of the last path segment of a URL, lower case and without the dot:
     * "http://h/a/clip.MP4?x=1" gives "mp4". The query and fragment are ignored. A URL whose last
     * segment has no extension of one to five letters or digits gives "mp4".
     */
    public static String getSuffix(String url) {
        if (url == null) {
            return DEFAULT_SUFFIX;
        }
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "";
        }
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot < 0 || dot == segment.length() - 1) {
            return DEFAULT_SUFFIX;
        }
        String suffix = segment.substring(dot + 1);
        if (suffix.length() > 5) {
            return DEFAULT_SUFFIX;
        }
        for (int i = 0; i < suffix.length(); i++) {
            if (!Character.isLetterOrDigit(suffix.charAt(i))) {
                return DEFAULT_SUFFIX;
            }
        }
        return suffix.toLowerCase(java.util.Locale.US);
    }
}
