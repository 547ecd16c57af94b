/*
 * Describes an ad as a feed item: the media file lives in the inherited url field, the
 * click-through link in pageUrl, and tracking events carry consumed flags that show whether an
 * event type still has work pending.
 */
package com.telmezo.ams.service.data;

public class AdItem extends FeedItem {

    
    private TrackingEvent[] trackingEvents;

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public void setDuration(int duration) {
        this.duration = duration;
    }


    @Override
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The media file is the same value the parent class keeps in url, so setting one sets the
     * other.
     */
    public String getMediaFile() {
        return url;
    }

    public void setMediaFile(String mediaFile) {
        this.url = mediaFile;
    }

    public String getClickThroughUrl() {
        return pageUrl;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.pageUrl = clickThroughUrl;
    }

    public TrackingEvent[] getTrackingEvents() {
        return trackingEvents;
    }

    public void setTrackingEvents(TrackingEvent[] trackingEvents) {
        this.trackingEvents = trackingEvents;
    }
    
    /**
     * Returns true unless some event of this type is not yet consumed, and a null array or no
     * matching event also gives true. For example, events start (consumed) and start (not
     * consumed) give false. eventType must be non-null.
     */
    public boolean isTrackingEventTypeConsumed(String eventType) {
        boolean consumed = true;
        if (trackingEvents != null) {
            for (TrackingEvent event : trackingEvents) {
                if (eventType.equals(event.getEvent()) && !event.isConsumed()) {
                    consumed = false;
                    break;
                }
            }
        }
        return consumed;
    }

    @Override
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    
}
