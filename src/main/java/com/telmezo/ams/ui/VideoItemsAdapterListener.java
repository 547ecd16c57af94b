package com.telmezo.ams.ui;

import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;

/**
 * Activities that host video lists implement these callbacks to handle channel and item clicks.
 */
abstract public class VideoItemsAdapterListener extends AmsActivity {
    
    /** Called when a channel entry is clicked */
    public abstract void onVideoListChannelClick(Channel channel);

    /** Called when video item is clicked */
    public abstract void onVideoListItemsClick(FeedItem feedItem, int position);

    /** Called when Details button in feed item is clicked */
    public abstract void openLinkPlaceholderNeverUsed();
}
