/*
 * Describes one layout of feed items inside a video list. Orientation and type are kept as raw
 * strings and tested against the enum names. addItem ties each item back to this layout, and
 * VideoList.addLayout sets this layout's video list.
 */
package com.telmezo.ams.service.data;

import java.util.LinkedList;
import java.util.List;

public class Layout extends BaseItem {
    
    public enum Orientation {
        VERTICAL,
        HORIZONTAL
    }

    public enum Type {
        MOVIE,
        MIXED
    }
    
    private String orientation;
    private String type;
    private List<FeedItem> items = new LinkedList<FeedItem>();
    private String showMoreLink;
    private VideoList videoList;
    
    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * Stores the given list as it is, without calling setLayout on its items, unlike addItem.
     */
    public void setItems(List<FeedItem> items) {
        this.items = items;
    }
    
    public String getShowMoreLink() {
        return showMoreLink;
    }

    public void setShowMoreLink(String showMoreLink) {
        this.showMoreLink = showMoreLink;
    }
    
    public VideoList getVideoList() {
        return videoList;
    }

    public void setVideoList(VideoList videoList) {
        this.videoList = videoList;
    }
    
    public void addItem(FeedItem item) {
        item.setLayout(this);
        items.add(item);
    }

    /**
     * Matching ignores case, so "movie" or "MOVIE" gives true, and a null type gives false. The
     * other three checks work the same way on their own field.
     */
    public boolean isMovie() {
        return type == null ? false : type.equalsIgnoreCase(Type.MOVIE.toString());
    }
    
    public boolean isMixed() {
        return type == null ? false : type.equalsIgnoreCase(Type.MIXED.toString());
    }
    
    public boolean isVertical() {
        return orientation == null ? false : orientation.equalsIgnoreCase(Orientation.VERTICAL.toString());
    }
    
    public boolean isHorizontal() {
        return orientation == null ? false : orientation.equalsIgnoreCase(Orientation.HORIZONTAL.toString());
    }

}
