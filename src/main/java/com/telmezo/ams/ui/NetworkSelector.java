package com.telmezo.ams.ui;

import android.os.RemoteException;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.ISharingService;
import com.telmezo.ams.service.ISharingServiceListener;
import com.telmezo.ams.service.ParcelableDevice;
import com.telmezo.ams.ui.filter.Filter;
import com.telmezo.ams.ui.filter.MediaServerBrowser;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

import java.util.LinkedList;
import java.util.List;

/**
 * The "My network" channel: the DLNA media servers found on the network, then a server's
 * folders and items as the user opens them. A tapped item plays as the phone's own do, as an item
 * of a media server (source 3). On tablets the servers stay listed on the left.
 */
public class NetworkSelector extends Selector {

    private List<Filter> filters;

    /** A server that comes or goes changes the list of servers while it is shown. */
    private final ISharingServiceListener.Stub serversListener = new SharingServiceListenerAdapter() {
        @Override
        public void onDeviceAdded(String deviceType, ParcelableDevice device) throws RemoteException {
            serversChanged(deviceType);
        }

        @Override
        public void onDeviceRemoved(String deviceType, ParcelableDevice device) throws RemoteException {
            serversChanged(deviceType);
        }
    };

    @Override
    protected void init() {
        // the filter must exist before the base init builds its tab
        filters = new LinkedList<Filter>();
        filters.add(new MediaServerBrowser(this));
        super.init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ISharingService service = AmsApplication.getApplication().getSharingService();
        try {
            if (service != null) {
                service.registerSharingListener(serversListener);
            }
        } catch (RemoteException e) {
            Log.w("IMS:NetworkSelector", "no server updates", e);
        }
    }

    @Override
    protected void onPause() {
        ISharingService service = AmsApplication.getApplication().getSharingService();
        try {
            if (service != null) {
                service.unregisterSharingListener(serversListener);
            }
        } catch (RemoteException e) {
        }
        super.onPause();
    }

    private void serversChanged(String deviceType) {
        if (!"urn:schemas-upnp-org:device:MediaServer:1".equals(deviceType)) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if (activeFilter != null && !activeFilter.isLoading()
                        && activeFilter.getRootId().equals(activeFilter.getCurrentId())) {
                    serversListData.clear();
                    executeFilter(activeFilter, true);
                }
            }
        });
    }

    /**
     * The item plays in the folder that its server names as its parent (the server's root has
     * the server's UDN as its id here, not the server's own id).
     */
    @Override
    public void updateNowPlaying(ControllerItem selectedItem, int selectedItemPos, String parentId,
                                 boolean startPlayer) {
        super.updateNowPlaying(selectedItem, selectedItemPos, null, startPlayer);
    }

    @Override
    protected List<Filter> getFilters() {
        return filters;
    }

    @Override
    protected String getContentType() {
        return "*/*";
    }

    /**
     * Items of a media server.
     */
    @Override
    protected int getSourceType() {
        return 3;
    }

    @Override
    protected boolean rootLevelIsOnLeft() {
        return AmsApplication.isXLarge();
    }

    @Override
    protected String getRootLevelInfo() {
        return getString(R.string.lstr_choose_media_server_message);
    }

    @Override
    protected String getLabel() {
        return getString(R.string.lstr_feed_servers);
    }

    @Override
    protected String getNoItemsText() {
        if (activeFilter != null && activeFilter.getRootId().equals(activeFilter.getCurrentId())) {
            return getString(R.string.lstr_no_media_servers_message);
        }
        return super.getNoItemsText();
    }
}
