package com.telmezo.ams.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.telmezo.ams.AmsApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes the thumbnail bitmaps of the thumbnail cache: images downloaded over HTTP or read from a
 * file, scaled down to a size, and the video thumbnails MediaStore keeps. Every method returns null
 * when no bitmap can be made.
 */
public class ThumbnailGenerator {
    private static final String TAG = "ThumbnailGenerator";

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;
    private static final int MAX_REDIRECTS = 5;
    private static final int VIDEO_THUMBNAIL_QUALITY = 90;

    private ThumbnailGenerator() {
    }

    /**
     * The image at the URL, decoded as it is (no scaling).
     */
    public static Bitmap downloadBitmap(String url) {
        byte[] data = download(url);
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The image at the path (a file path, a file: URI or an http(s) URL), unscaled.
     */
    public static Bitmap generateBitmap(String path) {
        return generateBitmap(path, 0, 0);
    }

    /**
     * The image at the path (a file path, a file: URI or an http(s) URL), scaled down so that its
     * longer side is at most size pixels (size 0 or less: unscaled; never scaled up). With a
     * duration above 0 (seconds), the duration is written in the lower right corner, as "M:SS" or
     * "H:MM:SS".
     */
    public static Bitmap generateBitmap(String path, int size, int duration) {
        if (path == null) {
            return null;
        }
        byte[] data = null;
        String file = null;
        if (path.startsWith("http:") || path.startsWith("https:")) {
            data = download(path);
            if (data == null) {
                return null;
            }
        } else if (path.startsWith("file:")) {
            file = Uri.parse(path).getPath();
        } else {
            file = path;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (size > 0) {
            // Read the dimensions first, so that a big image is decoded subsampled.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(data, file, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, size);
        }
        Bitmap b = decode(data, file, options);
        if (b == null) {
            return null;
        }
        if (size > 0) {
            b = scaleToFit(b, size);
        }
        if (duration > 0) {
            b = drawDuration(b, duration);
        }
        return b;
    }

    /**
     * The MediaStore mini (about 512 x 384) thumbnail of the video, as JPEG bytes.
     */
    public static byte[] generateVideoMiniThumbnail(long videoId) {
        return videoThumbnail(videoId, MediaStore.Video.Thumbnails.MINI_KIND);
    }

    /**
     * The MediaStore micro (96 x 96) thumbnail of the video, as JPEG bytes.
     */
    public static byte[] generateVideoMicroThumbnail(long videoId) {
        return videoThumbnail(videoId, MediaStore.Video.Thumbnails.MICRO_KIND);
    }

    @SuppressWarnings("deprecation")
    private static byte[] videoThumbnail(long videoId, int kind) {
        Context context = AmsApplication.getContext();
        if (context == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Bitmap b;
        try {
            // MediaStore makes the thumbnail when it has none yet.
            b = MediaStore.Video.Thumbnails.getThumbnail(resolver, videoId, kind, null);
        } catch (RuntimeException e) {
            Log.w(TAG, "No thumbnail for video " + videoId, e);
            return null;
        }
        if (b == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, VIDEO_THUMBNAIL_QUALITY, out);
        b.recycle();
        return out.toByteArray();
    }

    private static Bitmap decode(byte[] data, String file, BitmapFactory.Options options) {
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        return BitmapFactory.decodeFile(file, options);
    }

    /**
     * The largest power of two that still leaves the longer side at least size pixels.
     */
    private static int sampleSize(int width, int height, int size) {
        int longer = Math.max(width, height);
        int sample = 1;
        while (longer / (sample * 2) >= size) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap scaleToFit(Bitmap b, int size) {
        int width = b.getWidth();
        int height = b.getHeight();
        int longer = Math.max(width, height);
        if (longer <= size) {
            return b;
        }
        int w = Math.max(1, width * size / longer);
        int h = Math.max(1, height * size / longer);
        Bitmap scaled = Bitmap.createScaledBitmap(b, w, h, true);
        if (scaled != b) {
            b.recycle();
        }
        return scaled;
    }

    private static Bitmap drawDuration(Bitmap b, int duration) {
        Bitmap target = b;
        if (!b.isMutable()) {
            target = b.copy(Bitmap.Config.ARGB_8888, true);
            if (target == null) {
                return b;
            }
            b.recycle();
        }
        String text = Duration.format(duration, false);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.max(10, target.getHeight() / 8));
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        int pad = Math.max(2, target.getHeight() / 40);
        int right = target.getWidth() - pad;
        int bottom = target.getHeight() - pad;
        int left = right - textBounds.width() - 2 * pad;
        int top = bottom - textBounds.height() - 2 * pad;
        Paint background = new Paint();
        background.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawRect(left, top, right, bottom, background);
        canvas.drawText(text, left + pad - textBounds.left, bottom - pad - textBounds.bottom, paint);
        return target;
    }

    /**
     * The body of a GET of the URL, following up to five redirects (also between http and
     * https), or null on any failure or a status other than 2xx.
     */
    private static byte[] download(String address) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(address);
            for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setInstanceFollowRedirects(false);
                int code = conn.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = null;
                    if (location == null) {
                        return null;
                    }
                    url = new URL(url, location);
                    continue;
                }
                if (code < 200 || code >= 300) {
                    Log.w(TAG, "HTTP " + code + " for " + address);
                    return null;
                }
                return IOUtils.readStreamAsByte(conn.getInputStream());
            }
            Log.w(TAG, "Too many redirects for " + address);
        } catch (IOException e) {
            Log.w(TAG, "Could not download " + address, e);
        } catch (ClassCastException e) {
            Log.w(TAG, "Not an HTTP URL: " + address);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
