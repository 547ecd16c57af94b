package com.peltadex.wasp;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**
 * Holds what is known about one image, video or audio item. It stores its uri, an optional media
 * store row id, a MIME type and a weakly held default bitmap. LocalThumbnails reads these fields
 * to decide how to build a thumbnail.
 */
public class BitmapMeta {
    private final String imageUri;
    /**
     * Stays 0 until set. LocalThumbnails only asks the media store for a video thumbnail when this
     * is above 0.
     */
    private long androidDbId;
    /**
     * When null, LocalThumbnails asks the ContentResolver for the type of the uri instead.
     */
    private String mediaType;
    /**
     * Weak, so the bitmap can be garbage collected while this object lives, and getDefaultBitmap
     * may then return null.
     */
    private WeakReference<Bitmap> defaultBitmapRef;

    public BitmapMeta(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getImageUri() {
        return imageUri;
    }

    public long getAndroidDbId() {
        return androidDbId;
    }

    public void setAndroidDbId(long androidDbId) {
        this.androidDbId = androidDbId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public Bitmap getDefaultBitmap() {
        return defaultBitmapRef == null ? null : defaultBitmapRef.get();
    }

    public void setDefaultBitmap(Bitmap defaultBitmap) {
        this.defaultBitmapRef = new WeakReference<Bitmap>(defaultBitmap);
    }

    @Override
    public String toString() {
        // The default bitmap is left out of the text.
        return new StringBuilder(super.toString())
                .append(" { ")
                .append("imageUri: ").append(imageUri)
                .append(", androidDbId: ").append(androidDbId)
                .append(", mediaType: ").append(mediaType)
                .append(" }").toString();
    }

}
