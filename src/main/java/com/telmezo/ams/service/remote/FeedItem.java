package com.telmezo.ams.service.remote;

/**
 * Item of a remote channel directory in the media server (the older model). It carries the same
 * feed fields as the later model and adds the plain channel icon.
 */
public class FeedItem extends com.telmezo.ams.service.data.FeedItem {

    public String getChannelIcon() {
        return channelIcon;
    }
}
