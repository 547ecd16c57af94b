/*
 * Holds a channel's settings and owns its list of categories, and addCategory links each category
 * back to this channel. The int channel type, taken from the Type constants, also steers behavior:
 * isSeries tests it, and isAutoPlay is switched off for mixed layouts. The login, signup and
 * subscription getters return fixed values.
 */
package com.telmezo.ams.service.data;

import java.util.LinkedList;
import java.util.List;

public class Channel extends BaseItem {

    /**
     * Negative ids from -1 to -4, named for the user's own photos, music, videos and network.
     */
    public static class ID {
        public static final int MY_PHOTOS = -1;
        public static final int MY_MUSIC = -2;
        public static final int MY_VIDEOS = -3;
        public static final int MY_NETWORK = -4;
    }

    public static class Type {
        public static final int DEFAULT = 0;
        public static final int MOVIE = 1;
        public static final int SERIES = 2;
        public static final int MIXED_LAYOUT = 3;
    }

    private int channelId;
    private String groupName;
    private String iconUrl;
    private String smallIconUrl;
    private int channelType;
    private boolean supportsSearch;
    private String streamingServer;
    /**
     * Channels are included in the grid unless set otherwise, while every other boolean field
     * starts false.
     */
    private boolean includeInGrid = true;
    private boolean autoPlay;
    private boolean isLinear = false;
    private boolean temporary = false;
    /**
     * Starts empty and is filled through addCategory. getCategories hands out this same list, so a
     * caller's edits change the channel.
     */
    private List<Category> categories = new LinkedList<Category>();
    private String code;
    private boolean dirtyData;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isWibi() {
        // Wibi channels have the codes "wibisd" and "wibihd".
        return code != null && code.startsWith("wibi");
    }

    public void setDirtyData(boolean dirtyData) {
        this.dirtyData = dirtyData;
    }
    
    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isSupportsSearch() {
        return supportsSearch;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setSupportsSearch(boolean supportsSearch) {
        this.supportsSearch = supportsSearch;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getStreamingServer() {
        return streamingServer;
    }

    public void setStreamingServer(String streamingServer) {
        this.streamingServer = streamingServer;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSmallIconUrl() {
        return smallIconUrl;
    }

    public void setSmallIconUrl(String smallIconUrl) {
        this.smallIconUrl = smallIconUrl;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    /**
     * The stored flag is ignored for mixed-layout channels: autoPlay true with type 3 gives false,
     * and with type 1 gives true.
     */
    public boolean isAutoPlay() {
        return autoPlay && channelType != Channel.Type.MIXED_LAYOUT;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Returns false for every channel, just as the three getters below return null; no field feeds
     * any of them.
     */
    public boolean isLoginRequired() {
        return false;
    }

    public String getSignupUrl() {
        return null;
    }

    public String getSubscriptionUrl() {
        return null;
    }

    public String getSubscriptionSiteLabel() {
        return null;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public boolean isIncludeInGrid() {
        return includeInGrid;
    }

    public void setIncludeInGrid(boolean includeInGrid) {
        this.includeInGrid = includeInGrid;
    }

    public boolean isLinear() {
        return isLinear;
    }

    public void setLinear(boolean isLinear) {
        this.isLinear = isLinear;
    }

    public boolean isSeries() {
        return Type.SERIES == channelType;
    }
    
    /**
     * Sets the category's back-reference before adding it. Adding the same category twice lists it
     * twice.
     */
    public void addCategory(Category category) {
        category.setChannel(this);
        categories.add(category);
    }
    
    /**
     * Empties the list but leaves each removed category's channel reference as it was.
     */
    public void removeCategories() {
        categories.clear();
    }
    
    public List<Category> getCategories() {
        return categories;
    }
}
