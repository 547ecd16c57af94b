/*
 * Keeps thumbnail bitmaps in a size-limited memory cache, backed by disk files named by the MD5 of
 * each key, and delivers results by sending a ThumbnailMessage on a bus. notify asks getStatus
 * where the key lives. A memory hit sends the message at once, a disk hit starts LoadThumbnailTask
 * to decode the stored file, and a miss starts FetchThumbnailTask, which picks image, video or
 * audio handling from the media type. Both tasks do their work in doInBackground, put the bitmap
 * into this cache or onto the message, then send the message. Running out of memory while decoding
 * lowers the cache limit through calibrateCacheSize.
 */
package com.telmezo.ams;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.telmezo.ams.cwac.bus.AbstractBus;
import com.telmezo.ams.cwac.cache.CacheBase;
import com.telmezo.ams.cwac.task.AsyncTaskEx;
import com.telmezo.ams.cwac.thumbnail.ThumbnailMessage;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.FileUtil;
import com.telmezo.ams.util.LogWrapper;
import com.telmezo.ams.util.ThumbnailGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/**
 * Cache for thumbnail images.
 *
 * @param <B>
 *            Type of bus used for the component
 * @param <M>
 *            Type of message
 */
public class ThumbnailCache<B extends AbstractBus, M> extends CacheBase<String, Bitmap>
{
    private static final String TAG = "GalleryThumbnailCache";

    /**
     * Bus that every result message is sent on; it is also exposed through getBus.
     */
    private B bus = null;
    /**
     * Supplies the ContentResolver for media type lookups and MediaStore queries in
     * FetchThumbnailTask.
     */
    private Context context = null;

    public ThumbnailCache(File _cacheRoot, DiskCachePolicy _diskCachePolicy, int _maxSize, B _bus, Context _context)
    {
        super(_cacheRoot, _diskCachePolicy, _maxSize);
        context = _context;
        bus = _bus;
    }

    /**
     * The disk file for a key is the 32-character lowercase hex MD5 of the key, placed directly
     * under the cache root, so the same URL always maps to the same file name.
     */
    public static File buildCachedImagePath(File _cacheRoot, String _url) throws Exception
    {
        return new File(_cacheRoot, md5(_url));
    }

    /**
     * Creates MD5 hash of the url.
     */
    protected static String md5(String s) throws Exception
    {
        MessageDigest m = MessageDigest.getInstance("MD5");
        // Hashes the string's bytes in the platform default encoding.
        m.update(s.getBytes());
        byte[] digest = m.digest();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < digest.length; ++i) {
            // Masking makes each byte 0 to 255 before it is printed as two hex digits, e.g. byte
            // -1 gives "ff" and byte 10 gives "0a", so 16 digest bytes become 32 characters.
            result.append(String.format("%02x", 255 & digest[i]));
        }
        return result.toString();
    }

    @Override
    public Bitmap remove(String _key)
    {
        // Recycles the removed bitmap so its pixel memory is released. Any exception, including
        // when no bitmap was stored under the key, is ignored, and callers always get null rather
        // than the removed bitmap.
        Bitmap b = super.remove(_key);
        try {
            b.recycle();
        } catch (Exception e) {}
        return null;
    }

    @Override
    public int getStatus(String _key)
    {
        // Only a memory miss (3) with a configured cache root triggers a disk check. A non-empty
        // file at the hashed path upgrades the status to 2, while an empty file or any error
        // leaves it at 3.
        int result = super.getStatus(_key);
        if (result == 3 && getCacheRoot() != null) {
            // Not in caches - is it in disk cache?
            try {
                File cache = buildCachedImagePath(_key);
                if (cache.exists() && cache.length() > 0) {
                    result = 2;
                }
            } catch (Throwable t) {
                LogWrapper.e(TAG, "Exception getting cache status", t);
            }
        }

        return result;
    }

    /**
     * Build the path for the cached image.
     *
     * @param _url url of the image that is cached
     */
    public File buildCachedImagePath(String _url) throws Exception
    {
        // Returns null when no cache root is set; the image fetch path then skips writing to disk
        // because it checks for a null file.
        return getCacheRoot() == null ? null : buildCachedImagePath(getCacheRoot(), _url);
    }

    public void notify(String _url, M _message) throws Exception
    {
        // Status and cache key are stored on the message before any task starts, because the tasks
        // read getCacheKey. Task arguments are passed as message, key and file, and both tasks
        // read them by those positions.
        final int status = getStatus(_url);

        ((ThumbnailMessage) _message).setStatus(status);
        ((ThumbnailMessage) _message).setCacheKey(_url);

        if (status == 3) {
            // Not cached - fetch it
            new FetchThumbnailTask().execute(_message, _url, buildCachedImagePath(_url));
        } else if (status == 2) {
            // Cached on disk - load it
            new LoadThumbnailTask().execute(_message, _url, buildCachedImagePath(_url));
        } else {
            // In memory cache hit
            bus.send(_message);
        }
    }

    /**
     * Lowers the maximum entry count to five below the current number of entries, never under 20,
     * then evicts down to it; e.g. 40 entries gives a limit of 35, while 22 entries gives 17,
     * which is raised to 20.
     */
    private void calibrateCacheSize()
    {
        // we get here when we get out-of-memory on Bitmap creation
        int newSize = getCache().size() - 5;
        if (newSize < 20) {
            newSize = 20;
        }

        setMaxSize(newSize);
        shrinkToMaxSize();
    }

    public B getBus()
    {
        return bus;
    }

    /**
     * Decodes a bitmap already stored on disk; it expects the message, the cache key and the file
     * at positions 0, 1 and 2.
     */
    class LoadThumbnailTask extends AsyncTaskEx<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... objects) throws OutOfMemoryError
        {
            try {
                // The stream is closed in finally so it is released even if decoding throws.
                FileInputStream in = new FileInputStream((File) objects[2]);
                Bitmap b;
                try {
                    b = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }

                ThumbnailMessage m = (ThumbnailMessage) objects[0];
                // With putInCache false, the bitmap travels only on the message and stays out of
                // the memory cache.
                if (m.isPutInCache()) {
                    ThumbnailCache.this.put((String) objects[1], b);
                } else {
                    m.setBitmap(b);
                }

                if (objects[0] != null) {
                    bus.send(objects[0]);
                }
            } catch (OutOfMemoryError e) {
                // we get here when we get out-of-memory on Bitmap creation
                calibrateCacheSize();
                // On out-of-memory the message is not sent; the cache limit is lowered and a
                // garbage collection is requested before returning.
                System.gc();
            } catch (Throwable t) {
                Log.e(TAG, "Exception loading image.", t);
            }

            return null;
        }
    }

    /**
     * Produces a thumbnail for a key found in neither cache. The source is read from the message's
     * URL, not from argument 1, and argument 2 is the disk file to write, or null.
     */
    class FetchThumbnailTask extends AsyncTaskEx<Object, Void, Void>
    {
        /**
         * Taken from the outer context when the task object is created.
         */
        private ContentResolver iContentResolver = context.getContentResolver();

        @Override
        protected Void doInBackground(Object... objects) throws OutOfMemoryError
        {
            ThumbnailMessage message = (ThumbnailMessage) objects[0];

            String url = message.getUrl();
            try {
                ControllerItem item = message.getItem();

                Uri uri = Uri.parse(url);
                File cache = (File) objects[2];

                String type = (item == null) ? null : item.getMediaType();
                // An http URL is always treated as JPEG, overriding the item's media type.
                if (url.startsWith("http")) {
                    type = "image/jpeg";
                }
                // With no type known, files under the app cache directory or external storage are
                // assumed to be JPEG, and anything else is asked of the ContentResolver, which may
                // return null.
                if (type == null) {
                    if (uri.toString().startsWith(FileUtil.getCacheDir()) ||
                        uri.toString().startsWith(Environment.getExternalStorageDirectory().toString()))
                    {
                        type = "image/jpeg";
                    } else if (uri.toString().startsWith("http")) {
                        type = "image/jpeg";
                    } else {
                        type = iContentResolver.getType(uri);
                    }
                }

                // Only types starting with image, video or audio are handled; any other or null
                // type returns without sending a message.
                if (type != null) {
                    if (type.startsWith("image")) {
                        return doThumbnailForImage(message, uri, cache);
                    } else if (type.startsWith("video")) {
                        return doThumbnailForVideo(message, uri, cache);
                    } else if (type.startsWith("audio")) {
                        return doThumbnailForAudio(message, uri, cache);
                    }
                }
            } catch (Throwable t) {
                throw t;
            }

            return null;
        }

        private Void doThumbnailForAudio(ThumbnailMessage _message, Uri _uri, File _cache)
        {
            try {
                // Treats the URI string as a local file path and decodes it directly as an image.
                // The result always goes into the memory cache regardless of putInCache, and
                // nothing is sent if decoding yields null or any error occurs.
                FileInputStream in = new FileInputStream(_uri.toString());
                final Bitmap thumbDrawable;
                try {
                    thumbDrawable = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                if (thumbDrawable != null) {
                    ThumbnailCache.this.put(_message.getCacheKey(), thumbDrawable);
                    if (_message != null) {
                        bus.send(_message);
                    }
                }
            } catch (Throwable t) {
            }

            return null;
        }



        private Void doThumbnailForVideo(ThumbnailMessage _message, Uri _uri, File _cache)
        {
            try {
                // The video id comes from the item's database id or, when that is 0, from the
                // URI's last path segment parsed as a number, e.g. a URI ending in /42 gives 42.
                long videoId = _message.getItem().getDbId();
                if (videoId == 0) {
                    videoId = Long.valueOf(_uri.getLastPathSegment());
                }

                byte[] videoThumb = null;
                // isMini picks the mini thumbnail, otherwise the micro one; the decoded bytes
                // always go into the memory cache, and any failure ends silently without a
                // message.
                if (_message.isMini()) {
                    videoThumb = ThumbnailGenerator.generateVideoMiniThumbnail(videoId);
                } else {
                    videoThumb = ThumbnailGenerator.generateVideoMicroThumbnail(videoId);
                }

                if (videoThumb != null) {
                    final Bitmap thumbDrawable = BitmapFactory.decodeStream(new ByteArrayInputStream(videoThumb));

                    ThumbnailCache.this.put(_message.getCacheKey(), thumbDrawable);
                    if (_message != null) {
                        bus.send(_message);
                    }
                }
            } catch (Throwable t) {
            }

            return null;
        }

        private Void doThumbnailForImage(ThumbnailMessage _message, Uri _uri, File _cache)
        {
            try {
                String filePath = null;
                // Local cache or external storage paths and http URLs are used as they are; other
                // URIs are resolved to a file path through MediaStore.
                if (_uri.toString().startsWith(FileUtil.getCacheDir()) ||
                    _uri.toString().startsWith(Environment.getExternalStorageDirectory().toString()))
                {
                    filePath = _uri.toString();
                } else if (_uri.toString().startsWith("http")) {
                    filePath = _uri.toString();
                } else {
                    filePath = getImagePath(_uri);
                }

                Bitmap b;

                int size = _message.getThumbnailSize();
                // Channel messages and the downloadOnly flag request a plain download, but only an
                // http path can be downloaded; a local path is always generated instead.
                boolean downloadOnly = (_message.getChannel() != null) || _message.isDownloadOnly();

                if (!filePath.startsWith("http")) {
                    downloadOnly = false;
                }

                if (downloadOnly) {
                    b = ThumbnailGenerator.downloadBitmap(filePath);
                } else {
                    // Without an item, duration defaults to 0 and the database id to -1, which
                    // skips the MediaStore thumbnail lookup.
                    int duration = _message.getItem() == null ? 0 : _message.getItem().getDuration();
                    long dbId = _message.getItem() == null ? -1 : _message.getItem().getDbId();
                    if (dbId > -1) {
                        // If MediaStore already has a mini thumbnail file for this image id, that
                        // file is used as the source instead of the full image.
                        String path = thumbnailPathForImageWithId(dbId);
                        if (path != null && new File(path).exists()) {
                            filePath = path;
                        }
                    }

                    // A positive size asks for a bitmap scaled to that size; 0 or less uses the
                    // generator's default.
                    if (size > 0) {
                        b = ThumbnailGenerator.generateBitmap(filePath, size, duration);
                    } else {
                        b = ThumbnailGenerator.generateBitmap(filePath);
                    }
                }

                if (b != null) {
                    if (_message.isPutInCache()) {
                        ThumbnailCache.this.put(_message.getCacheKey(), b);
                    } else {
                        _message.setBitmap(b);
                    }

                    if (_message != null) {
                        // The message is sent before the disk write, so listeners do not wait for
                        // compressing and saving.
                        bus.send(_message);
                    }

                    if (_cache != null && b != null) {
                        try {
                            FileOutputStream file = new FileOutputStream(_cache);
                            // Quality 100 is used for both formats; PNG is chosen for a size of
                            // exactly 120 as well as for channel messages.
                            if (size == 120 || _message.getChannel() != null) {
                                // For channel icons PNG is to be used
                                b.compress(Bitmap.CompressFormat.PNG, 100, file);
                            } else {
                                b.compress(Bitmap.CompressFormat.JPEG, 100, file);
                            }

                            // Whether to use this cache only during the current
                            // session
                            if (!_message.isInterSessionCache()) {
                                // Backdates the file by ten days (10 × 86,400,000 ms) so it looks
                                // older than a fresh write, whereas inter-session files are
                                // stamped with the current time.
                                _cache.setLastModified(System.currentTimeMillis() - (86400000L * 10));
                            } else {
                                _cache.setLastModified(System.currentTimeMillis());
                            }

                            file.flush();
                            file.close();

                        } catch (Exception e) {
                            // A failed write deletes the partial file, so getStatus, which accepts
                            // any non-empty file, does not report a broken image as disk cached.
                            if (_cache.exists() && _cache.isFile()) {
                                _cache.delete();
                            }
                        }
                    }
                } else if (_message != null) {
                    // When no bitmap could be made, the message is still sent, marked with status
                    // 4, so listeners hear back about the request.
                    _message.setStatus(4);
                    bus.send(_message);
                }
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "memory low - will calibrate cache and gc");

                // On out-of-memory no message is sent; the cache limit is lowered and a garbage
                // collection is requested.
                calibrateCacheSize();

                System.gc();
            } catch (Throwable t) {
                Log.d(TAG, "Exception getting/creating thumbnail", t);
            }
            return null;
        }

        private String getImagePath(Uri uri)
        {
            // Reads the DATA column of the first row for the URI; returns null if the query yields
            // no cursor or no rows.
            String imagePath = null;
            String[] proj = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE };

            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);

            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                if (cursor.moveToFirst()) {
                    imagePath = cursor.getString(columnIndex);
                }

                cursor.close();
            }

            return imagePath;
        }

        /**
         * Finds thumbnail file path for the image with given ID. Note that
         * thumbnails with this ID may not exist.
         */
        private String thumbnailPathForImageWithId(long imageId)
        {
            String[] proj = { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };
            // The selection embeds the id as a literal, e.g. id 7 gives IMAGE_ID = 7 AND KIND =
            // the MINI_KIND value, so only the mini thumbnail row for that image is matched.
            String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = " + imageId + " AND "
                    + MediaStore.Images.Thumbnails.KIND + " = " + MediaStore.Images.Thumbnails.MINI_KIND;
            Cursor thumbCursor = context.getContentResolver().query(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, proj, selection, null, null);

            String thumbPath = null;

            if (thumbCursor != null && thumbCursor.moveToFirst()) {
                int columnIndex = thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
                if (columnIndex != -1) {
                    thumbPath = thumbCursor.getString(columnIndex);
                }
            }

            // The cursor is closed whether or not it had a row.
            if (thumbCursor != null) {
                thumbCursor.close();
            }
            return thumbPath;
        }
    }
}
