package com.telmezo.ams.service.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel row of the home feed as Gson reads it. The channel id is given by Home, not by the
 * feed.
 */
public class HomeChannel {

    private int channelId;
    private List<FeedItem> items = new ArrayList<FeedItem>();

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public List<FeedItem> getItems() {
        return items;
    }
}
