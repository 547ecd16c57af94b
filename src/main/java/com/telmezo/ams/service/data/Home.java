/*
 * Parses a JSON home payload with Gson into a list of channels and gives each channel a negative
 * id. Each item is attached to the channel object that the sharing service returns for that id,
 * and the channel is then registered as a search-results category. The dirty flag starts false and
 * only callers change it.
 */
package com.telmezo.ams.service.data;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.ContentManager;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONException;

public class Home {

    private HomeResult data;
    private boolean isDirty;

    public Home(String json) throws JSONException {
        init(json);
    }

    private void init(String json) throws JSONException {
        this.isDirty = false;
        data = new Gson().fromJson(json, HomeResult.class);
        // Home channels get descending negative ids starting at -100
        int channelId = -100;
        Channel categoryFullData;
        for (HomeChannel channel : data.getChannels()) {
            int nextChannelId = channelId - 1;
            channel.setChannelId(channelId);
            //Loading list of nodes that belongs to category
            categoryFullData = AmsApplication.getApplication().getSharingService().getChannelById(channel.getChannelId(), true);
            for (FeedItem feedItem: channel.getItems()) {
                feedItem.setNodeId(feedItem.getId());
                feedItem.setParent(categoryFullData);
                //Add node to cache
                categoryFullData.addChild(feedItem);
                // The incoming thumbnail URL becomes the default, and the thumbnail slot is left
                // null.
                feedItem.setDefaultThumbnailUrl(feedItem.getThumbnailUrl());
                feedItem.setThumbnailUrl(null);
            }
            ContentManager.createSearchResultsCategory(categoryFullData);
            channelId = nextChannelId;
        }
    }

    public List<HomeChannel> getChannels() {
        return data.getChannels();
    }

    public List<FeedItem> getItems(HomeChannel channel) {
        // indexOf matches by equals, so a channel not in the list gives -1 and get throws.
        return data.home.get(data.home.indexOf(channel)).getItems();
    }

    public boolean isDirty() {
        return this.isDirty;
    }

    public void setDirty(boolean dirty) {
        this.isDirty = dirty;
    }

    /**
     * Gson fills the home field from the JSON key of the same name.
     */
    private class HomeResult {
        private List<HomeChannel> home;

        List<HomeChannel> getChannels() {
            return this.home;
        }
    }
}
