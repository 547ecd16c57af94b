/*
 * Keeps the media renderers, mapped by UDN, that are found through SSDP, through
 * FlippsCastManager, or from an AirPlay host given in the settings. Each playback command is
 * forwarded to a DeviceAdapter chosen by the renderer's class. The first time a device is seen in
 * this run, it gets a numeric id and is reported to RemoteGateway. Reports made before a gateway
 * session exists are buffered and then sent in onSessionStarted. Accepted and removed renderers
 * are also passed to the sharing service. setContentManager must be called before playing by id or
 * loading a playlist.
 */
package com.telmezo.ams.service;

import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.airplay.AppleTV;
import com.telmezo.ams.cast.CastAdapter;
import com.telmezo.ams.cast.CastDevice;
import com.telmezo.ams.cast.FlippsCastManager;
import com.telmezo.ams.service.data.AdItem;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.data.Playlist;
import com.telmezo.ams.service.data.PlaylistItem;
import com.telmezo.ams.service.device.AppleTVAdapter;
import com.telmezo.ams.service.device.DeviceAdapter;
import com.telmezo.ams.service.device.PositionInfo;
import com.telmezo.ams.service.device.RokuAdapter;
import com.telmezo.ams.service.device.UPnPDeviceAdapter;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.upnp.RokuDevice;
import com.telmezo.ams.upnp.UpnpDevice;
import com.telmezo.ams.upnp.ssdp.Ssdp;
import com.telmezo.ams.upnp.ssdp.SsdpListener;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.FlippsHttpResponse;
import com.telmezo.ams.util.GoogleAnalyticsUtil;
import com.telmezo.ams.util.ParamCrypt;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common operations with media renderers. Supports AirPlay, UPnP,
 * Chromecast and Roku renderers.
 */
public class DeviceController implements SsdpListener, SessionListener {

    public static final String TAG = "DeviceController";

    public static final int NEXT = 1;
    public static final int PREVIOUS = -1;
    public static final int DEFAULT = 0;

    // A map of the available renderers, mapped by UDN.
    private Map<String, Device> renderers = Collections.synchronizedMap(new HashMap<String, Device>());
    /**
     * play by id and initPlaylist both dereference this field, so it must be set beforehand
     * through setContentManager.
     */
    private ContentManager contentManager;
    //sharing service tracking
    private Map<String, Integer> sessionDevices = new HashMap<String, Integer>();
    /**
     * Holds the devices reported while RemoteGateway.gwSessionId is still "-1". onSessionStarted
     * sends them and then empties the list.
     */
    private List<Device> deviceBuffer = new LinkedList<Device>();
    /**
     * Stays null until the first call of reportAllDevicesToGateway, so the first session id given
     * is always sent.
     */
    private String lastReportedSessionId = null;

    /**
     * The counter starts at 1 and getNextDeviceId increments it before returning, so the first
     * device gets id 2 and the next gets 3. Being static, the counter is shared by every instance.
     */
    private static int currentDeviceId = 1;
    /**
     * The counter starts at 0, so the first getNextPlaybackId call returns 1. getCurrentPlaybackId
     * returns the latest value without advancing it.
     */
    private static volatile int currentPlaybackId = 0;
    
    public void setContentManager(ContentManager contentManager) {
        this.contentManager = contentManager;
    }

    /**
     * Registering with SharingService is what makes onSessionStarted and onSessionEnded reach this
     * object.
     */
    public DeviceController() {
        SharingService.addSessionListener(this);
    }

    public void startDeviceDiscovery() {
        Ssdp.getInstance().registerListener(this); 
        // SSDP discovery is started on the device's local IP address, and matching devices arrive
        // through onDeviceAdded.
        Ssdp.getInstance().startDiscovery(AmsApplication.getApplication().getLocalIpAddress());
        FlippsCastManager.getInstance().kickOff(AmsApplication.getContext());
        // An Apple TV is not found by SSDP: the one the settings name is added as a renderer.
        String airPlayHost = AmsApplication.getSetting("airplay.host", null);
        if (airPlayHost != null) {
            try {
                // An unknown host or a port setting that is not a number is caught and logged, and
                // discovery still goes on without that device.
                onDeviceAdded(new AppleTV(AmsApplication.getSetting("airplay.name", "Apple TV"), InetAddress.getByName(airPlayHost),
                        Integer.parseInt(AmsApplication.getSetting("airplay.port", "7000"))));
            } catch (Exception ex) {
                Log.e(TAG, "Apple TV of the settings not added", ex);
            }
        }
    }
    
    /**
     * The renderer map is left as it is; only clearRenderers empties it.
     */
    public void stopDeviceDiscovery() {
        Ssdp.getInstance().stopDiscovery();
        Ssdp.getInstance().unregisterListener();
        FlippsCastManager.getInstance().shutdown();
    }
    
    public void resumeDiscovery() {
    	Ssdp.getInstance().resumeDiscovery();
    }
    
    public void pauseDiscovery() {
    	Ssdp.getInstance().pauseDiscovery(); 
    }
    
    /**
     * The sharing service is not told that the renderers were removed, unlike in onDeviceRemoved.
     */
    public void clearRenderers() {
        synchronized(this) {
            renderers.clear();
        }
    }

    /**
     * A new adapter is made on each call, except for cast devices, which share the CastAdapter
     * singleton. Any other Device type, such as UpnpDevice, gets the UPnP adapter.
     */
    private DeviceAdapter getDeviceAdapter(Device device) {
        if (device instanceof AppleTV) {
        	return new AppleTVAdapter();
        } else if(device instanceof com.telmezo.ams.cast.CastDevice) {
        	return CastAdapter.getInstance();
        }  else if(device instanceof RokuDevice) {
        	return new RokuAdapter();
        } else {
        	return new UPnPDeviceAdapter();
        }        
    }
    
    public String play(String udn, String id, int playbackOffset, boolean adRequest) {
    	FeedItem item = contentManager.getItemById(id);
        
        return play(udn, item, playbackOffset, adRequest);
    }

    /**
     * Returns null when the UDN is not a known renderer; otherwise it returns whatever instance id
     * the adapter gives back.
     */
    public String play(String udn, FeedItem item, int playbackOffset, boolean adRequest) {
        String instanceId = null;
        Device device = renderers.get(udn);
        if (device != null) {
            DeviceAdapter deviceAdapter = getDeviceAdapter(device);
            //init playlist if needed
            if(deviceAdapter.supportsLinear()) {
	            // A failure while loading the playlist is only logged, and playback goes on
	            // without it.
	            try{
	                Channel channel = AmsApplication.getApplication().getSharingService().getOriginalChannel(item);
	                if(channel != null && channel.isLinear()) {
	                	initPlaylist(item);
	                }
	            } catch(Exception ex){
	                Log.e(TAG, "Error getting playlist.", ex);
	            }
            }

            // The "Initiate" event is reported before the adapter starts playback, so it is sent
            // even if play then fails.
            RemoteGateway.reportPlaybackEvent(item, udn, "Initiate", null, adRequest);

            instanceId = deviceAdapter.play(device, item, playbackOffset , adRequest);
        }
        return instanceId;
    }

    /**
     * Like pause, resume and seek below, this returns false when the UDN is not a known renderer
     * and otherwise passes on the adapter's result.
     */
    public boolean stop(String udn) {
        Device device = renderers.get(udn);
        boolean stopped = false;
        if (device != null) {
            DeviceAdapter deviceAdapter = getDeviceAdapter(device);
            stopped = deviceAdapter.stop(device);
        }
        return stopped;
    }

    public boolean pause(String udn) {
        Device device = renderers.get(udn);
        boolean paused = false;
        if (device != null) {
            DeviceAdapter deviceAdapter = getDeviceAdapter(device);
            paused = deviceAdapter.pause(device);
        }
        return paused;
    }

    public boolean resume(String udn) {
        Device device = renderers.get(udn);
        boolean resumed = false;
        if (device != null) {
            DeviceAdapter deviceAdapter = getDeviceAdapter(device);
            resumed = deviceAdapter.resume(device);
        }
        return resumed;
    }

    public boolean seek(String udn, int seconds) {
        Device device = renderers.get(udn);
        boolean seeked = false;
        if (device != null) {
            DeviceAdapter deviceAdapter = getDeviceAdapter(device);
            seeked = deviceAdapter.seek(device, seconds);
        }
        return seeked;
    }

    /**
     * Returns null when the UDN is not a known renderer.
     */
    public PositionInfo getPositionInfo(String udn, int durationRemaining) {
        PositionInfo positionInfo = null;

        Device device = renderers.get(udn);
        if (device != null) {
            DeviceAdapter deviceAdapter = getDeviceAdapter(device);
            positionInfo = deviceAdapter.getPositionInfo(device, durationRemaining);
        }
        return positionInfo;
    }

    /**
     * Returns -1 for an unknown UDN, as setVolume does, so callers can tell a missing renderer
     * from a real level.
     */
    public int getVolume(String udn) {
        Device device = renderers.get(udn);
        int rendererVolume = -1;
        if (device != null) {
            DeviceAdapter deviceAdapter = getDeviceAdapter(device);
            rendererVolume = deviceAdapter.getVolume(device);
        }
        return rendererVolume;
    }

    public int setVolume(String udn, int level) {
        Device device = renderers.get(udn);
        int rendererVolume = -1;
        if (device != null) {
            DeviceAdapter deviceAdapter = getDeviceAdapter(device);
            rendererVolume = deviceAdapter.setVolume(device, level);
        }
        return rendererVolume;
    }

    /**
     * Used only for UPnP devices in onDeviceAdded. It returns null for a null device.
     */
    private String getProtocolInfo(Device device) {
        String protocolInfo = null;

        if (device == null) {
            return protocolInfo;
        }
        DeviceAdapter deviceAdapter = getDeviceAdapter(device);
        protocolInfo = deviceAdapter.getProtocolInfo(device);
        return protocolInfo;
    }

    public boolean playAd(AdItem adItem, String udn) {
        Device device = renderers.get(udn);
        boolean playing = false;
        if (device != null) {
            DeviceAdapter deviceAdapter = getDeviceAdapter(device);
            playing = deviceAdapter.playAd(adItem, device);
        }
        return playing;
    }
    
    public boolean playWelcomePicture(String udn) {
        Device device = renderers.get(udn);
        if(null == device) return false;
        DeviceAdapter deviceAdapter = getDeviceAdapter(device);
        return deviceAdapter.playWelcomeMessage(device);
    }

    /**
     * Devices that answer the search come in later through onDeviceAdded.
     */
    public void search() {
        Ssdp.getInstance().broadcastSearch();
    }

    /**
     * Returns a copy of the renderers as an array, so later changes to the map do not show in it.
     */
    public Device[] getRenderers() {
    	return renderers.values().toArray(new Device[]{});
    }

    /**
     * Devices found over DIAL are ignored and never added as renderers.
     */
    @Override
    public void onDialDeviceAdded(Device d) {
    	
    }
    
    @Override
    public void onDeviceAdded(Device d) {
    	//track devices
    	report(d);
    	
        // A device is accepted when it is an AppleTV, a RokuDevice or a CastDevice, or when its
        // type is MediaRenderer:1, and its UDN is not already mapped. A second add for the same
        // UDN is ignored.
        if ((d instanceof AppleTV || d instanceof RokuDevice || d instanceof CastDevice
                || d.getDeviceType().equals("urn:schemas-upnp-org:device:MediaRenderer:1")) &&
                !renderers.containsKey(d.getUDN())) {
            //report to Google Analytics
            GoogleAnalyticsUtil.logTVFoundEvent(AmsApplication.getContext(), d);
            d.setCustomNames(); 
            try {
                if (d instanceof AppleTV) {
                    d.setIconResId(R.drawable.icon_disc_apple_tv);
                    renderers.put(d.getUDN(), d);
                    AmsApplication.getApplication().getSharingService().deviceAdded(d);
                } else if(d instanceof com.telmezo.ams.cast.CastDevice) {
                    renderers.put(d.getUDN(), d);
                    AmsApplication.getApplication().getSharingService().deviceAdded(d);
                } else if(d instanceof RokuDevice) {
                    renderers.put(d.getUDN(), d);
                    AmsApplication.getApplication().getSharingService().deviceAdded(d);
                } else {
                    // Example: protocol info that contains "http-get:*:video/mp4:*" includes
                    // "video/mp4", so forceMPEG2 is turned off for that device.
                    String protocolInfo = getProtocolInfo(d);
                    if (protocolInfo != null) {
                        ((UpnpDevice)d).setProtocolInfo(protocolInfo);
                        if (protocolInfo.indexOf("video/mp4") != -1) {
                            ((UpnpDevice)d).setForceMPEG2(false);
                        }
                    }
                    // The icon is chosen from the device's own isXbox check.
                    if (d.isXbox()) {
                        d.setIconResId(R.drawable.icon_disc_xbox);
                    } else {
                        d.setIconResId(R.drawable.icon_disc_tv);
                    }
                    renderers.put(d.getUDN(), d);
                    AmsApplication.getApplication().getSharingService().deviceAdded(d);
                }
            } catch (Exception ex) {
                // The error is logged and the discovery callback returns normally.
                Log.e(TAG, "error adding new device", ex);
            }
        }
    }
    
    private void report(Device device) {
        // Ids are kept per UDN, so a device that is removed and later found again keeps its first
        // id.
        if(!sessionDevices.containsKey(device.getUDN())) {
            // create AMS device ID
            int amsDeviceId = getNextDeviceId();
            device.setAmsDeviceId(amsDeviceId);
            sessionDevices.put(device.getUDN(), amsDeviceId);
            // send to server
            if(RemoteGateway.gwSessionId.equals("-1")) {
                // no gateway session yet, buffer the device
                deviceBuffer.add(device);
            } else {
                // A gateway session exists, so the device is reported at once instead of being
                // buffered.
                RemoteGateway.notifyDeviceAdded(device);
            }
        } else {
            device.setAmsDeviceId(sessionDevices.get(device.getUDN()));
        }
    }
    
    /**
     * Resends every device seen this run that is still a known renderer, but only once per new
     * session id. Repeating the same id does nothing.
     */
    public void reportAllDevicesToGateway(String sessionId) {
        // Example: calling with "s1", then "s1" again, then "s2" sends the devices twice. Only
        // devices in sessionDevices that are still in renderers are sent.
        if(lastReportedSessionId == null || !lastReportedSessionId.equals(sessionId)) {
            for(Map.Entry<String, Integer> entry : sessionDevices.entrySet()) {
                Device device = renderers.get(entry.getKey());
                if (device != null) {
                    RemoteGateway.notifyDeviceAdded(device);
                }
            }
            
            lastReportedSessionId = sessionId;
        }
    }

    @Override
    public void onDeviceRemoved(Device device) {
        String key = device.getUDN();
        // Only a known renderer causes a deviceRemoved call, while its id stays in sessionDevices.
        if (renderers.containsKey(key)) {
            renderers.remove(key);
            AmsApplication.getApplication().getSharingService().deviceRemoved(device);
        } 
    }

    /**
     * These methods are synchronized so that ++ cannot hand the same id to two threads.
     */
    public static synchronized int getNextPlaybackId() {
        return ++currentPlaybackId;
    }
    
    public static synchronized int getCurrentPlaybackId() {
        return currentPlaybackId;
    }
    
    public static synchronized int getNextDeviceId() {
        return ++currentDeviceId;
    }
    
    public Device findByIp(String ip) {
    	// Iterating the values of a synchronizedMap requires holding the map's lock, otherwise
    	// another thread's put or remove could break the loop.
    	synchronized (renderers) {
    		for(Device d: renderers.values()) {
    			// Returns the first renderer whose remote address matches, or null when none does.
    			if(d.getRemoteAddress() != null && d.getRemoteAddress().equals(ip)) return d;
    		}
    	}
    	return null;
    }
    
    /**
     * Returns the same renderer as renderers.get(udn), but found by a locked scan.
     */
    public Device getDeviceByUDN(String udn) {
    	synchronized (renderers) {
    		for(Device dev: renderers.values()) {
    			if(udn.equals(dev.getUDN())) return dev;
    		}
    	}
    	return null;
    }

    @Override
    public void onSessionStarted(String sessionId) {
        //notify buffered devices
        synchronized(deviceBuffer) {
            if(!deviceBuffer.isEmpty()) {
                for(Device dev : deviceBuffer) {
                    RemoteGateway.notifyDeviceAdded(dev);
                    try{
                        Thread.sleep(1000);
                    } catch(Exception ex){}
                }
            }
            // clear the queue
            deviceBuffer.clear();
        }
    }

    @Override
    public void onSessionEnded() {
    }

    // GET AMS NATIVE PLAYLIST
    private void initPlaylist(FeedItem item) throws IOException, JSONException{
        // The request goes to the /app/ path on RemoteGateway.appServer, with ".info", property
        // "u" set to the item id, and a timeout value of 10000. An empty body is turned into an
        // IOException.
        String urlPath = "http://" + RemoteGateway.appServer + "/app/";
    	AmsProperties props = AmsProperties.getInstance("g");
    	props.setProperty("u", item.getId());
    	FlippsHttpResponse response = RemoteGateway.doGetRequest(urlPath, ".info", props, 10000);
    	byte[] responseData = response.getBody();
        if(responseData.length == 0) {
        	throw new IOException("No response.");
        }
        // The body is decompressed by ParamCrypt and decoded as UTF-8 before it is parsed. A
        // missing JSON key throws a JSONException back to play, which logs it.
        byte[] decompressed = ParamCrypt.getInstance().decompress(responseData);
        String respString = new String(decompressed, "UTF8");
        //parse JSON
        JSONObject obj = new JSONObject(respString);
        JSONObject object = obj.getJSONObject("playlist");

        Playlist playlist = new Playlist();
        playlist.setId(object.getInt("id"));
        playlist.setTitle(object.getString("title"));
        playlist.setDuration(object.getInt("duration"));

        JSONArray array = object.getJSONArray("tracks");
        for(int i = 0; i < array.length(); i++){
            JSONObject o = array.getJSONObject(i);
            PlaylistItem plItem = new PlaylistItem();
            plItem.setDuration(o.getInt("duration"));
            plItem.setTitle(o.getString("title"));
            plItem.setPosition(o.getInt("position"));
            plItem.setThumbnail(o.getString("thumbnail"));
            playlist.addItem(plItem);
        }

        // get all matching items by Id and set the playlist
        List<FeedItem> feedItems = contentManager.getItemsById(item.getId());
        for(FeedItem feedItem : feedItems) {
        	feedItem.setPlaylist(playlist);
        }
    }    
}
