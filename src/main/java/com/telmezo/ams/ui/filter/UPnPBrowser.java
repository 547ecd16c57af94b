package com.telmezo.ams.ui.filter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.StringUtil;

import java.util.List;

/**
 * Browses a remote channel's container tree, rooted at the container named by the starting
 * intent's "com.telmezo.ams.rootId". Remote containers are filled by the sharing service only on
 * request, so a container is fetched from its source before it is read when it is still empty,
 * when a later page is asked for, or when it is the search results container and a query is set.
 * It is the single, default filter of a remote selector.
 */
public class UPnPBrowser extends BaseFilter {

    public UPnPBrowser(Activity activity) {
        super(activity);
    }

    /**
     * The fetch runs on a worker thread behind the progress dialog; the base class then fills
     * data on that same thread, because its dialog is already showing.
     */
    @Override
    public void execute(final List<ControllerItem> data, final String query, final int startIndex) {
        final String id = getCurrentId();

        if (pd == null || !pd.isShowing()) {
            try {
                pd = ProgressDialog.show(activity, StringUtil
                        .getString(R.string.lstr_searching_message), StringUtil
                        .getString(R.string.lstr_please_wait_message), true, true);
            } catch (Exception e) {
            }
        }

        new Thread() {
            public void run() {
                try {
                    SharingService service = AmsApplication.getApplication().getSharingService();
                    boolean search = query != null && service.getItem(id).isSearchResultsContainer();
                    if (search || startIndex != 1 || service.getItemsById(id, false).length == 0) {
                        // Only the search results container is searched; other containers of a
                        // search result are opened plainly.
                        service.updateRemoteService(id, startIndex, search ? query : null);
                    }
                } catch (Throwable ex) {
                    Log.w("IMS:UPnPBrowser", "Could not update container " + id + ": " + ex.getMessage(), ex);
                }
                UPnPBrowser.super.execute(data, query, startIndex);
            }
        }.start();
    }

    @Override
    public String getRootId() {
        Bundle extras = activity.getIntent().getExtras();
        String rootId = extras != null ? extras.getString("com.telmezo.ams.rootId") : null;
        if (rootId == null) {
            Channel channel = getChannel();
            if (channel != null) {
                rootId = channel.getRootId();
            }
        }
        return rootId;
    }

    @Override
    public int getImageResource() {
        return R.drawable.folder_net;
    }

    @Override
    public String getTitle() {
        Bundle extras = activity.getIntent().getExtras();
        String title = extras != null ? extras.getString("com.telmezo.ams.channelTitle") : null;
        if (title == null) {
            Channel channel = getChannel();
            if (channel != null) {
                title = channel.getTitle();
            }
        }
        return title;
    }

    @Override
    public FilterType getType() {
        return FilterType.REMOTE_CONTENT;
    }

    @Override
    public String getIconPath() {
        Channel channel = getChannel();
        return channel != null ? channel.getIconUrl() : null;
    }

    /**
     * The only filter of its selector, so the one that runs at start.
     */
    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    public int getId() {
        String rootId = getRootId();
        return rootId != null ? rootId.hashCode() : 0;
    }

    private Channel getChannel() {
        Bundle extras = activity.getIntent().getExtras();
        Object channel = extras != null ? extras.get("com.telmezo.ams.channel") : null;
        return channel instanceof Channel ? (Channel) channel : null;
    }
}
