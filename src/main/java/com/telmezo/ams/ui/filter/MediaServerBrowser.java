package com.telmezo.ams.ui.filter;

import android.app.Activity;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.ISharingService;
import com.telmezo.ams.service.ParcelableDevice;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

import java.util.HashSet;
import java.util.Set;

/**
 * Browses the DLNA media servers of the local network: at its root the servers found, each a
 * container named by its UDN; in a server, its folders and items as the server answers Browse.
 * It is the single, default filter of the network selector.
 */
public class MediaServerBrowser extends LocalContentFilter {

    /** The UDNs of the servers listed at the root last. */
    private final Set<String> servers = new HashSet<String>();

    public MediaServerBrowser(Activity activity) {
        super(activity);
    }

    @Override
    protected ControllerItem[] getItems(String id) throws Exception {
        ISharingService service = AmsApplication.getApplication().getSharingService();
        if (!id.equals(getRootId())) {
            // a server's UDN opens its root, any other id is an object of the server open
            return service.browseMediaServer(id, servers.contains(id));
        }
        ParcelableDevice[] devices = service.getMediaServers();
        ControllerItem[] items = new ControllerItem[devices.length];
        servers.clear();
        for (int i = 0; i < devices.length; i++) {
            items[i] = new ControllerItem();
            items[i].setContainer(true);
            items[i].setNodeId(devices[i].getUdn());
            items[i].setTitle(devices[i].getFriendlyName());
            items[i].setMediaType("folder");
            items[i].setThumbnail(devices[i].getIcon());
            items[i].setSourceType(3);
            servers.add(devices[i].getUdn());
        }
        return items;
    }

    @Override
    public String getRootId() {
        return activity.getIntent().getStringExtra("com.telmezo.ams.rootId");
    }

    @Override
    public int getImageResource() {
        return R.drawable.folder_net;
    }

    @Override
    public String getTitle() {
        return activity.getIntent().getStringExtra("com.telmezo.ams.channelTitle");
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
