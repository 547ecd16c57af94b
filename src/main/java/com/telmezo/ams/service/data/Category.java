/*
 * Represents a category read from JSON with a title, link and default flag. Channel.addCategory
 * later ties it to a channel, and a video list can be attached.
 */
package com.telmezo.ams.service.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Category extends BaseItem{
    
    private Channel channel;
    private VideoList videoList;
    private boolean isDefault;
    
    public Channel getChannel() {
        return channel;
    }
    public void setChannel(Channel channel) {
        this.channel = channel;
    }
    public boolean isDefault() {
        return isDefault;
    }
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
    
    public VideoList getVideoList() {
        return videoList;
    }
    public void setVideoList(VideoList videoList) {
        this.videoList = videoList;
    }


    /**
     * title, link and isDefault must all be present, or JSONException is thrown. isDefault may be
     * a Boolean, or an Integer where only 1 means true, so 1 gives true and 2 false. Any other
     * type leaves the flag false.
     */
    public static Category fromJSON(JSONObject jsonObject) throws JSONException {
        Category category = new Category();
        category.setTitle(jsonObject.getString("title"));
        Object isDefault = jsonObject.get("isDefault");
        if (isDefault instanceof Boolean) {
            category.setDefault((Boolean) isDefault);
        }
        else if (isDefault instanceof Integer) {
            category.setDefault(((Integer) isDefault) == 1);
        }
        category.setLink(jsonObject.getString("link"));
        return category;
    }
}
