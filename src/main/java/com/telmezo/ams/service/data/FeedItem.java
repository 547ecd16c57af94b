package com.telmezo.ams.service.data;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * One item of a feed (video, photo, movie or episode). Gson fills it from the gateway's JSON, so
 * each field name is the JSON key. id, title and link come from BaseItem; an item with a link
 * opens a list instead of playing.
 */
public class FeedItem extends BaseItem {

    /** Media URL of the item. */
    protected String url;
    /** URL that a cast or LG device plays directly, when the channel offers one. */
    protected String castUrl;
    /** Direct media link, e.g. an HLS playlist. */
    protected String directLink;
    /** Web page of the item, used for sharing. */
    protected String pageUrl;
    /** Page with more information ("read more"). */
    protected String infoUrl;
    protected String contentType;
    protected int channelId;
    protected int sourceType;
    /** In seconds. */
    protected int duration;
    /** In bytes; 0 when unknown. */
    protected long size;
    protected String resolution;
    protected String description;
    protected String thumbnailUrl;
    protected String defaultThumbnailUrl;
    protected String bigThumbnailUrl;
    protected String channelIcon;
    /** Channel icon for high density screens. */
    protected String channelIconHD;
    protected String recency;
    /** Dates as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". */
    protected String published;
    protected String updated;
    protected long viewCount;
    protected double rating;
    protected String[] ratingIcons;
    protected String genres;
    protected String directorName;
    protected String stars;
    protected String storyBy;
    protected String releaseDate;
    /** 1 means a portrait (poster) item. */
    protected int orientation;
    /** "ALWAYS" opens the details first, "NO" plays at once. */
    protected String showDetails;
    protected boolean isLastWatched;
    protected String[] tags;
    protected FeedItem trailer;
    protected String marketProductId;
    protected boolean isPurchased;
    /** End of the rental in epoch seconds; 0 when not rented. */
    protected long purchasedTo;

    /** Set by the code, not by the feed. */
    private transient Layout layout;
    private transient Playlist playlist;

    public String getUrl() {
        return url;
    }

    public String getCastUrl() {
        return castUrl;
    }

    public String getDirectLink() {
        return directLink;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getResolution() {
        return resolution;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The thumbnail set on the item, else the one the feed sent (kept as the default thumbnail
     * once the item is loaded).
     */
    public String getThumbnailUrl() {
        return thumbnailUrl != null ? thumbnailUrl : defaultThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setDefaultThumbnailUrl(String defaultThumbnailUrl) {
        this.defaultThumbnailUrl = defaultThumbnailUrl;
    }

    public String getBigThumbnailUrl() {
        return bigThumbnailUrl;
    }

    /**
     * The high density channel icon on hdpi and denser screens when the feed has one, else the
     * plain icon. Null when the item has no icon of its own.
     */
    public String getDensityDependantChannelIcon() {
        if (channelIconHD != null
                && Resources.getSystem().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            return channelIconHD;
        }
        return channelIcon;
    }

    public String getRecency() {
        return recency;
    }

    public String getPublished() {
        return published;
    }

    public String getUpdated() {
        return updated;
    }

    public long getViewCount() {
        return viewCount;
    }

    public double getRating() {
        return rating;
    }

    public String[] getRatingIcons() {
        return ratingIcons;
    }

    public String getGenres() {
        return genres;
    }

    public String getDirectorName() {
        return directorName;
    }

    public String getStars() {
        return stars;
    }

    public String getStoryBy() {
        return storyBy;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getShowDetails() {
        return showDetails;
    }

    public boolean isLastWatched() {
        return isLastWatched;
    }

    public String[] getTags() {
        return tags;
    }

    /**
     * The trailer's own url, size and duration, or null.
     */
    public FeedItem getTrailer() {
        return trailer;
    }

    /**
     * True when the direct link is an HLS playlist (.m3u8), which devices play as a live stream.
     */
    public boolean isM3U8() {
        return isM3U8Link(directLink);
    }

    /**
     * True for a link to an HLS playlist (.m3u8), whatever its query.
     */
    public static boolean isM3U8Link(String link) {
        if (link == null) {
            return false;
        }
        link = link.toLowerCase();
        int query = link.indexOf('?');
        if (query >= 0) {
            link = link.substring(0, query);
        }
        return link.endsWith(".m3u8") || link.contains(".m3u8/");
    }

    /**
     * Only items with a web page can be shared, since the page link is what gets posted.
     */
    public boolean isAllowedForFacebookSharing() {
        return pageUrl != null && pageUrl.length() > 0;
    }

    public String getMarketProductId() {
        return marketProductId;
    }

    /**
     * An item must be bought or rented when it names a store product.
     */
    public boolean isChargeable() {
        return marketProductId != null && marketProductId.length() > 0;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    public void setIsPurchased(boolean isPurchased) {
        this.isPurchased = isPurchased;
    }

    public long getPurchasedTo() {
        return purchasedTo;
    }

    public void setPurchasedTo(long purchasedTo) {
        this.purchasedTo = purchasedTo;
    }

    /**
     * True while a rental end time lies in the future.
     */
    public boolean isActivelyRented() {
        return purchasedTo > 0 && purchasedTo * 1000L > System.currentTimeMillis();
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }
}
