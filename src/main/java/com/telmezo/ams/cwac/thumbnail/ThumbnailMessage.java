/*
 * Carries one thumbnail request and its outcome between the requester, ThumbnailCache and the bus.
 * The requester sets the key, source URL, item, size and flags. ThumbnailCache.notify fills in the
 * status and cache key, a task may attach the bitmap, and ThumbnailBus matches listeners on the
 * key. All fields are plain mutable state with no synchronization.
 */
package com.telmezo.ams.cwac.thumbnail;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.telmezo.ams.data.Channel;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

public class ThumbnailMessage
{
    /**
     * Used by ThumbnailBus for matching; it is separate from the cache key.
     */
    private String key;
    private ImageView imageView;
    /**
     * A value of 0 or less makes the image path generate at default size; exactly 120 makes the
     * disk copy PNG.
     */
    private int thumbnailSize;
    /**
     * Set by notify from ThumbnailCache.getStatus, and set to 4 when image generation produced no
     * bitmap.
     */
    private int status;
    private ControllerItem item;
    /**
     * A non-null channel forces a plain download for http sources and a PNG disk copy.
     */
    private Channel channel;
    private boolean downloadOnly;
    /**
     * When false, the image path backdates the written disk file by ten days.
     */
    private boolean interSessionCache = true; // Whether the cached file is kept
                                              // across sessions
    private String cacheKey;
    /**
     * Chooses the mini rather than the micro video thumbnail.
     */
    private boolean mini;
    /**
     * Source that FetchThumbnailTask parses to pick the media type and to read from.
     */
    private String url;
    /**
     * Defaults to true; when false, the image and disk-load paths store the result in bitmap
     * instead of the memory cache.
     */
    private boolean putInCache = true;
    /**
     * Holds the result only when putInCache is false.
     */
    private Bitmap bitmap;

    public ThumbnailMessage(String _key)
    {
        key = _key;
    }

    public String getKey()
    {
        return key;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView _imageView)
    {
        imageView = _imageView;
    }

    public ControllerItem getItem()
    {
        return item;
    }

    public void setItem(ControllerItem _item)
    {
        item = _item;
    }

    public int getThumbnailSize()
    {
        return thumbnailSize;
    }

    public void setThumbnailSize(int _size)
    {
        thumbnailSize = _size;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int _status)
    {
        status = _status;
    }

    public Channel getChannel()
    {
      return channel;
    }

    public void setChannel(Channel _channel)
    {
        channel = _channel;
    }

    public boolean isDownloadOnly()
    {
        return downloadOnly;
    }

    public void setDownloadOnly(boolean _downloadOnly)
    {
        downloadOnly = _downloadOnly;
    }

    public boolean isInterSessionCache()
    {
        return interSessionCache;
    }

    public void setInterSessionCache(boolean _interSessionCache)
    {
        interSessionCache = _interSessionCache;
    }

    public String getCacheKey()
    {
        return cacheKey;
    }

    public void setCacheKey(String _cacheKey)
    {
        cacheKey = _cacheKey;
    }

    public boolean isMini()
    {
      return mini;
    }

    public void setMini(boolean _mini)
    {
      mini = _mini;
    }

    public String getUrl()
    {
      return url;
    }

    public void setUrl(String _url)
    {
      url = _url;
    }

    public boolean isPutInCache()
    {
        return putInCache;
    }

    public void setPutInCache(boolean _putInCache)
    {
        putInCache = _putInCache;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void setBitmap(Bitmap _bitmap)
    {
        bitmap = _bitmap;
    }

    @Override
    public String toString()
    {
        return "ThumbnailMessage [key=" + key + ", imageView=" + imageView
                + ", thumbnailSize=" + thumbnailSize + ", status=" + status
                + ", item=" + item + ", channel=" + channel
                + ", downloadOnly=" + downloadOnly + ", interSessionCache="
                + interSessionCache + ", cacheKey=" + cacheKey + ", mini="
                + mini + ", url=" + url + ", putInCache=" + putInCache
                + ", bitmap=" + bitmap + "]";
    }
}
