package com.peltadex.wasp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared by the image loader: validity check, cache file names and sampled
 * decoding.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * A bitmap can be drawn only when it exists and has not been recycled.
     */
    public static boolean isBitmapValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * True for addresses that have to be fetched over the network.
     */
    public static boolean isRemoteUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Turns "file:///sdcard/a.jpg" into "/sdcard/a.jpg"; other strings come back unchanged.
     */
    public static String toLocalPath(String url) {
        if (url != null && url.startsWith("file://")) {
            return url.substring("file://".length());
        }
        return url;
    }

    /**
     * A file name that depends only on the url: the hex MD5 of it, or its hash code when MD5 is
     * not available.
     */
    public static String cacheFileName(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(url.hashCode());
        } catch (java.io.UnsupportedEncodingException e) {
            return Integer.toHexString(url.hashCode());
        }
    }

    /**
     * Power-of-two sample size that brings the longer side down to maxSize or below. A 1600x1200
     * image at 512 gives 4 (400x300); an image already within maxSize gives 1.
     */
    public static int sampleSize(int width, int height, int maxSize) {
        int sample = 1;
        if (maxSize <= 0) {
            return sample;
        }
        while (width / sample > maxSize || height / sample > maxSize) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Decodes a file, reading only its bounds first so big images are subsampled while decoding.
     * Returns null when the file is missing or is not an image.
     */
    public static Bitmap decodeFile(File file, int maxSize) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return null;
        }
        String path = file.getAbsolutePath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxSize);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Bytes the bitmap holds, used to weigh the memory cache.
     */
    public static int byteCount(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
