package com.peltadex.wasp;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * Writes a JPEG thumbnail for a local media item into a file, choosing the method by MIME type
 * prefix. Images are decoded at a reduced sample size and scaled so the longer side is 192 pixels.
 * Videos use MediaStore.Video.Thumbnails.getThumbnail, looked up once by reflection in the static
 * block. Audio files are decoded as an image file directly. The static fields are shared by all
 * calls and set only by that block, and every failure ends with no bitmap rather than an
 * exception.
 */
public class LocalThumbnails {
    private static int MICRO_KIND = -1;
    private static int MINI_KIND = -1;
    private static final int DEFAULT_THUMBNAIL_SIZE = 192;
    /**
     * Set only when the reflective lookup succeeds. Otherwise it is null and
     * DEVICE_THUMBNAIL_SUPPORT is false, which keeps the video path from invoking it.
     */
    private static Method GET_THUMBNAIL_METHOD = null;
    private static boolean DEVICE_THUMBNAIL_SUPPORT = false;

    public static void saveLocalThumbnail(Context context, BitmapMeta bitmapMeta, File toFile) {
        Bitmap bitmap = null;
        String url = bitmapMeta.getImageUri();
        try {
            String mimeType = bitmapMeta.getMediaType();
            Uri uri = Uri.parse(url);
            if (mimeType == null) {
                // An explicit media type on the BitmapMeta takes precedence over the resolver's
                // answer. A type that starts with none of image, video or audio writes nothing.
                mimeType = context.getContentResolver().getType(uri);
            }
            if (mimeType != null) {
                if (mimeType.startsWith("image")) {
                    bitmap = generatePhotoThumbnail(context, bitmapMeta);
                } else if (mimeType.startsWith("video")) {
                    bitmap = generateVideoThumbnail(context, bitmapMeta);
                } else if (mimeType.startsWith("audio")) {
                    bitmap = generateAudioThumbnail(bitmapMeta.getImageUri());
                }
                if (bitmap != null) {
                    FileOutputStream fos = new FileOutputStream(toFile);
                    // The stream is closed even if compress throws. In that case recycle is
                    // skipped and the outer catch ends the call.
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                    } finally {
                        fos.close();
                    }
                    // Safe to free the pixels here because compress has already finished writing
                    // them.
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
        	// Do Nothing
        }
    }

    private static Bitmap generateVideoThumbnail(Context context, BitmapMeta bitmapMeta) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        // Without a positive row id or a resolved getThumbnail method, null is returned at once.
        if (bitmapMeta.getAndroidDbId() > 0 && DEVICE_THUMBNAIL_SUPPORT) {
            try {
                bitmap = (Bitmap) GET_THUMBNAIL_METHOD.invoke(null, context.getContentResolver(),
                        bitmapMeta.getAndroidDbId(), MINI_KIND, new BitmapFactory.Options());
            } catch (Exception e) {
            	// if reflection doesn't work, do nothing
            }
        }
        return bitmap;
    }

    private static Bitmap generateAudioThumbnail(String fileName) {
        Bitmap bitmap = null;
        try {
            Uri uri = Uri.parse(fileName);
            // The uri string itself is opened as a file path.
            FileInputStream fis = new FileInputStream(uri.toString());
            try {
                bitmap = BitmapFactory.decodeStream(fis);
            } finally {
                fis.close();
            }
        } catch (Exception e) {
        	// Do nothing
        }
        return bitmap;
    }

    private static Bitmap generatePhotoThumbnail(Context context, BitmapMeta bitmapMeta) {
        Bitmap bitmap = null;
        try {
            String filePath = bitmapMeta.getImageUri();
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Subsampling while decoding keeps the full-size image out of memory. reScaleBitmap
            // then sets the exact size.
            int sampleSize = sampleSizeForImage(filePath);
            bitmapOptions.inSampleSize = sampleSize;
            // inPurgeable lets the platform reclaim the decoded pixel memory on versions that
            // honor it.
            bitmapOptions.inPurgeable = true;
            bitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);
            if (bitmap != null) {
                bitmap = reScaleBitmap(bitmap, DEFAULT_THUMBNAIL_SIZE);
            }
        } catch (Exception e) {
        	// do nothing
        }
        return bitmap;
    }

    /**
     * Keeps the aspect ratio and sets the longer side to maxImageSize. For example, 400x300 gives
     * newHeight (300/400)*192 = 144, so 192x144. A square gives maxImageSize on both sides. The
     * float results are truncated to int.
     */
    private static Bitmap reScaleBitmap(Bitmap bitmap, int maxImageSize) {
        float width = (float) bitmap.getWidth();
        float height = (float) bitmap.getHeight();
        float newWidth = 0f;
        float newHeight = 0f;
        if (width > height) {
            newWidth = maxImageSize;
            newHeight = (height / width) * newWidth;
        } else if (width < height) {
            newHeight = maxImageSize;
            newWidth = (width / height) * newHeight;
        } else {
            newHeight = maxImageSize;
            newWidth = maxImageSize;
        }
        return Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, false);
    }

    private static int sampleSizeForImage(String filePath) {
        int inSampleSize = 1;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the dimensions into outWidth and outHeight, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        if (opts.outWidth > DEFAULT_THUMBNAIL_SIZE || opts.outHeight > DEFAULT_THUMBNAIL_SIZE) {
            final int widthRatio = Math.round((float) opts.outWidth / (float) DEFAULT_THUMBNAIL_SIZE);
            final int heightRatio = Math.round((float) opts.outHeight
                    / (float) DEFAULT_THUMBNAIL_SIZE);
            // Takes the smaller rounded ratio, so the decoded image stays at least about 192 on
            // its shorter-ratio side. For example, 4000x3000 gives round(20.83) = 21 and
            // round(15.63) = 16, so 16. Images no larger than 192 on both sides keep 1.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    static {
        try {
            Class<?> thumbnailClass = Class.forName("android.provider.MediaStore$Video$Thumbnails");
            MICRO_KIND = thumbnailClass.getField("MICRO_KIND").getInt(null);
            MINI_KIND = thumbnailClass.getField("MINI_KIND").getInt(null);
            GET_THUMBNAIL_METHOD = thumbnailClass.getMethod("getThumbnail", ContentResolver.class, Long.TYPE,
                    Integer.TYPE, BitmapFactory.Options.class);
            DEVICE_THUMBNAIL_SUPPORT = true;
        } catch (ClassNotFoundException e) {
            DEVICE_THUMBNAIL_SUPPORT = false;
        } catch (IllegalArgumentException e) {
            DEVICE_THUMBNAIL_SUPPORT = false;
        } catch (SecurityException e) {
            DEVICE_THUMBNAIL_SUPPORT = false;
        } catch (IllegalAccessException e) {
            DEVICE_THUMBNAIL_SUPPORT = false;
        } catch (NoSuchFieldException e) {
            DEVICE_THUMBNAIL_SUPPORT = false;
        } catch (NoSuchMethodException e) {
            DEVICE_THUMBNAIL_SUPPORT = false;
        }finally {
            // Any failure part way through resets every value set so far, so either all three are
            // valid or the device is treated as unsupported.
            if (!DEVICE_THUMBNAIL_SUPPORT) {
                MICRO_KIND = -1;
                MINI_KIND = -1;
                GET_THUMBNAIL_METHOD = null;
            }
        }
    }
}
