package com.telmezo.ams.ui;

import android.content.Intent;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.ui.view.ConnectToTVController;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

/**
 * Activities that host video lists implement these callbacks to handle channel and item clicks.
 */
abstract public class VideoItemsAdapterListener extends AmsActivity {

    /** The connect-to-TV banner of this screen; null until the screen creates it. */
    public ConnectToTVController connectToTVController;
    
    /** Called when a channel entry is clicked */
    public abstract void onVideoListChannelClick(Channel channel);

    /** Called when video item is clicked */
    public abstract void onVideoListItemsClick(FeedItem feedItem, int position);

    /** Called when Details button in feed item is clicked */
    public abstract void onVideoListDetailsClick(FeedItem feedItem, int position);

    /**
     * Opens the video list behind a link. A carousel's "show more" passes the id and position of
     * the last item it showed, so the opened list can scroll to it; otherwise null and -1.
     */
    public abstract void openLink(String link, String lastCarouselItemId, int lastCarouselItemPosition);

    /** Shows the title bar's left button as a menu or a back button. */
    public abstract void setNavigationState(NavigationState state);

    protected SharingService getService() {
        return AmsApplication.getApplication().getSharingService();
    }

    /** Brings back the player of the item that is playing now. */
    protected void resumeController() {
        resumeController(-1);
    }

    /**
     * Starts the player with a feed item: the player reads the item by its id and the list it
     * came from by the id of the item's layout.
     */
    public void updateNowPlaying(FeedItem item, int itemPosition, boolean startPlayer) {
        if (startPlayer) {
            ControllerItem selected = new ControllerItem();
            selected.setNodeId(item.getId());
            startController(selected, itemPosition, item.getLayout() != null ? item.getLayout().getId() : null, -1, false);
        }
    }

    /**
     * Leaves the app: the screen closes and hands SHUTDOWN to the one that started it, which
     * does the same, down to the start screen that shuts the app down.
     */
    protected void exit() {
        Intent data = new Intent();
        data.putExtra("SHUTDOWN", true);
        setResult(RESULT_OK, data);
        finish();
    }
}
