/*
 * Drives a UPnP media renderer over SOAP to load and play items, pause, stop, seek, and query or
 * set volume, position and protocol info. The constructor reads the SOAP body templates from raw
 * resources into commandTemplates. Each command then checks that the device offers the needed
 * service and action, fills any placeholders and posts the body through UPnPRequest. A reply
 * counts as failed when UPnPResponse found an error code above zero or the HTTP status is not a
 * success. Loading an item always runs Stop, then SetAVTransportURI, then a 500 ms wait, then
 * Play, and only the set-URI step produces the error text that callers see.
 */
package com.telmezo.ams.service.device;

import android.content.Context;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import org.cybergarage.http.HTTPStatus;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.data.AdItem;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.upnp.UpnpDevice;
import com.telmezo.ams.upnp.UpnpService;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.util.IOUtils;
import com.telmezo.ams.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class UPnPDeviceAdapter implements DeviceAdapter {
    private static final String KEY_SET_AV_TRANSPORT_URI_COMMAND = "KEY_SET_AV_TRANSPORT_URI_COMMAND";
    private static final String KEY_PLAY_COMMAND = "KEY_PLAY_COMMAND";
    private static final String KEY_PAUSE_COMMAND = "KEY_PAUSE_COMMAND";
    private static final String KEY_STOP_COMMAND = "KEY_STOP_COMMAND";
    private static final String KEY_SEEK_COMMAND = "KEY_SEEK_COMMAND";
    private static final String KEY_GET_VOLUME_COMMAND = "KEY_GET_VOLUME_COMMAND";
    private static final String KEY_SET_VOLUME_COMMAND = "KEY_SET_VOLUME_COMMAND";
    private static final String KEY_GET_TRANSPORT_INFO_COMMAND = "KEY_GET_TRANSPORT_INFO_COMMAND";
    private static final String KEY_GET_PROTOCOL_INFO_COMMAND = "KEY_GET_PROTOCOL_INFO_COMMAND";
    private static final String KEY_GET_POSITION_INFO_COMMAND = "KEY_GET_POSITION_INFO_COMMAND";
    
    /**
     * Maps each KEY_ constant to its SOAP body text. Only the constructor fills it and later code
     * only reads it, so the same template string is reused for every request of that kind.
     */
    private Map<String, String> commandTemplates;
    public static final String TAG = "UPnPDeviceAdapter";
    
    /**
     * Needs the application context, because the ten templates are read from raw resources at
     * construction time, one for each command key.
     */
    public UPnPDeviceAdapter() {
        Context context = AmsApplication.getContext();
        commandTemplates = new HashMap<String, String>();
        loadCommandTemplate(context, KEY_GET_POSITION_INFO_COMMAND, R.raw.upnp_command_get_position_info);
        loadCommandTemplate(context, KEY_GET_TRANSPORT_INFO_COMMAND, R.raw.upnp_command_get_transport_info);
        loadCommandTemplate(context, KEY_GET_VOLUME_COMMAND, R.raw.upnp_command_get_volume);
        loadCommandTemplate(context, KEY_PAUSE_COMMAND, R.raw.upnp_command_pause);
        loadCommandTemplate(context, KEY_PLAY_COMMAND, R.raw.upnp_command_play);
        loadCommandTemplate(context, KEY_SEEK_COMMAND, R.raw.upnp_command_seek);
        loadCommandTemplate(context, KEY_SET_AV_TRANSPORT_URI_COMMAND, R.raw.upnp_command_set_av_transport_uri);
        loadCommandTemplate(context, KEY_SET_VOLUME_COMMAND, R.raw.upnp_command_set_volume);
        loadCommandTemplate(context, KEY_STOP_COMMAND, R.raw.upnp_command_stop);
        loadCommandTemplate(context, KEY_GET_PROTOCOL_INFO_COMMAND, R.raw.upnp_command_get_protocol_info);
    }
    
    /**
     * Returns null when the item was loaded, or the error text from SetAVTransportURI. The result
     * of the Play request that follows is not checked and does not change the return value.
     */
    @Override
    public String play(Device dev, FeedItem item, int mode, boolean isTrailer) {
        String res = this.setUp(dev, item, isTrailer);
        if (res == null) {
            this.play(dev);
            // The match ignores case because the manufacturer is lowercased before the prefix
            // test. A null device or a null manufacturer gives false without throwing.
            boolean isLG = (dev != null && dev.getManufacturer() != null ? dev.getManufacturer().toLowerCase().startsWith("lg electronics") : false);
            // playback on LG renderers with a cast URL is reported in the background
            if (isLG && item.getCastUrl() != null) {
                // The channel is looked up on the calling thread before the worker starts, so the
                // thread only uses values captured here.
                final Channel channel = AmsApplication.getApplication().getSharingService().getOriginalChannel(item);
                // Reporting runs on a new thread so play returns without waiting for it; its
                // outcome is never seen here.
                new Thread() {
                    public void run() {
                        RemoteGateway.reportPlayback(item, channel, dev, isTrailer);
                    };
                }.start();
                
            }
           
        }
        return res;
    }
    
    @Override
    public boolean supportsLinear() {
        return true;
    }
    
    /**
     * Returns true once SetAVTransportURI succeeded, or once the device lacks that action; whether
     * Play then works is not reflected. A null device returns false and no request is sent.
     */
    @Override
    public boolean playWelcomeMessage(Device dev) {
        boolean played = false;
        if (dev != null) {
            // The result of Stop is ignored, so a failed Stop does not prevent the new URI from
            // being loaded.
            this.stopPlayback(dev);
            
            AVTransportResources data = DIDLUtil.generateWelcomeDIDL(dev);
            String res = this.setAVTransportURI(dev, data.getAvTransportURI(), data.getAvTransportURIMetaData());
            if (res == null) {
                try {
                    // Waits 500 ms between loading the URI and sending Play; an interruption only
                    // cuts the wait short.
                    Thread.sleep(500);
                } catch (Exception e) {
                    
                }
                this.play(dev);
                played = true;
            }
        }
        return played;
    }
    
    /**
     * Runs the same Stop, set-URI, wait and Play order as playWelcomeMessage, with DIDL built from
     * the ad. It returns false for a null device.
     */
    @Override
    public boolean playAd(AdItem adItem, Device device) {
        boolean played = false;
        if (device != null) {
            this.stopPlayback(device);
            
            AVTransportResources data = DIDLUtil.generateAdDIDL(adItem, device);
            String res = this.setAVTransportURI(device, data.getAvTransportURI(), data.getAvTransportURIMetaData());
            if (res == null) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    
                }
                this.play(device);
                played = true;
            }
        }
        return played;
    }
    
    @Override
    public boolean stop(Device dev) {
        return this.stopPlayback(dev);
    }
    
    /**
     * Requires dev to be a UpnpDevice, since any other Device type fails the cast. Returns false
     * when the service or the Pause action is missing, when the reply carries a UPnP error code,
     * or when the HTTP status is not a success.
     */
    @Override
    public boolean pause(Device dev) {
        UpnpService avTransport = ((UpnpDevice) dev).getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (avTransport != null) {
            String action = avTransport.getAction("Pause");
            if (action != null) {
                String template = commandTemplates.get(KEY_PAUSE_COMMAND);
                UPnPRequest requestMessage = new UPnPRequest(template.getBytes(), (UpnpDevice) dev, "urn:schemas-upnp-org:service:AVTransport:1", action);
                UPnPResponse response = requestMessage.postMessage();
                // An error code above zero decides the result before the HTTP status is checked; a
                // code of 0 means none was found in the body.
                return response.getErrorCode() > 0 ? false : HTTPStatus.isSuccessful(response.getStatusCode());
            }
        }
        return false;
    }
    
    /**
     * Sends Play without loading a URI, so the renderer continues whatever it already holds; this
     * is the only caller that passes on the result of the private play.
     */
    @Override
    public boolean resume(Device dev) {
        return play(dev);
    }
    
    /**
     * Here the local avTransport holds the RenderingControl service. The method returns -1 on any
     * failure.
     */
    @Override
    public int getVolume(Device dev) {
        UpnpService avTransport = ((UpnpDevice) dev).getService("urn:schemas-upnp-org:service:RenderingControl:1");
        if (avTransport != null) {
            String action = avTransport.getAction("GetVolume");
            if (action != null) {
                String template = commandTemplates.get(KEY_GET_VOLUME_COMMAND);
                UPnPRequest requestMessage = new UPnPRequest(template.getBytes(), (UpnpDevice) dev, "urn:schemas-upnp-org:service:RenderingControl:1", action);
                UPnPResponse response = requestMessage.postMessage();
                // The cast holds because UPnPRequest builds a GetVolumeUPnPResponse when the
                // action string equals GetVolume. A failed connection yields a plain 500 response,
                // which fails isSuccessful and so never reaches the cast.
                return response.getErrorCode() > 0 ? -1 : ((HTTPStatus.isSuccessful(response.getStatusCode()) ? ((GetVolumeUPnPResponse)response).getVolumeLevel(): -1));
            }
        }
        return -1;
    }
    
    /**
     * A negative amount returns 0 without contacting the device. Otherwise the method returns the
     * requested amount on success and -1 on failure; for example, 30 replaces {volume} with "30"
     * and returns 30 if the renderer accepts it. No upper bound is applied here.
     */
    @Override
    public int setVolume(Device dev, int amount) {
        if (amount < 0) {
            return 0;
        }
        
        UpnpService avTransport = ((UpnpDevice) dev).getService("urn:schemas-upnp-org:service:RenderingControl:1");
        if (avTransport != null) {
            String action = avTransport.getAction("SetVolume");
            if (action != null) {
                String template = commandTemplates.get(KEY_SET_VOLUME_COMMAND);
                String replaced = template.replace("{volume}", String.valueOf(amount));
                UPnPRequest requestMessage = new UPnPRequest(replaced.getBytes(), (UpnpDevice) dev, "urn:schemas-upnp-org:service:RenderingControl:1", action);
                UPnPResponse response = requestMessage.postMessage();
                if (response.getErrorCode() > 0) {
                    amount  = -1;
                } else {
                    amount = HTTPStatus.isSuccessful(response.getStatusCode()) ? amount : -1;
                }
            } else {
                amount = -1;
            }
        } else {
            amount = -1;
        }
        return amount;
    }
    
    /**
     * Makes two requests: GetPositionInfo, then GetTransportInfo to fill in the transport state.
     * It returns null if the first request fails; if only the second fails, the position is still
     * returned and no state is set on it here.
     */
    @Override
    public PositionInfo getPositionInfo(Device dev, int currentPosition) {
        PositionInfo positionInfo = null;
        UpnpService avTransport = ((UpnpDevice) dev).getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (avTransport != null) {
            String action = avTransport.getAction("GetPositionInfo");
            if (action != null) {
                String template = commandTemplates.get(KEY_GET_POSITION_INFO_COMMAND);
                UPnPRequest requestMessage = new UPnPRequest(template.getBytes(), (UpnpDevice) dev, "urn:schemas-upnp-org:service:AVTransport:1", action);
                UPnPResponse response = requestMessage.postMessage();
                // The subclass cast below is reached only with a real successful reply, because
                // the fallback 500 response from a failed connection fails isSuccessful.
                if (response.getErrorCode() <= 0 && HTTPStatus.isSuccessful(response.getStatusCode())) {
                    positionInfo = PositionInfo.fromUPnPResponse((GetPositionInfoUPnPResponse)response);
                    TransportInfo tiResponse = getTransportInfo(dev);
                    if (tiResponse != null) {
                        positionInfo.setCurrentTransportState(tiResponse.getCurrentTransportState());
                    }
                }
            }
        }
        return positionInfo;
    }
    
    /**
     * The seconds value goes through Duration.format before it fills {seconds}. No range check is
     * made here, so any int is sent as formatted.
     */
    @Override
    public boolean seek(Device dev, int seconds) {
        UpnpService avTransport = ((UpnpDevice) dev).getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (avTransport != null) {
            String action = avTransport.getAction("Seek");
            if (action != null) {
                String template = commandTemplates.get(KEY_SEEK_COMMAND);
                String replaced = template.replace("{seconds}", Duration.format(seconds));
                UPnPRequest requestMessage = new UPnPRequest(replaced.getBytes(), (UpnpDevice) dev, "urn:schemas-upnp-org:service:AVTransport:1", action);
                UPnPResponse response = requestMessage.postMessage();
                return response.getErrorCode() > 0 ? false : HTTPStatus.isSuccessful(response.getStatusCode());
            }
        }
        return false;
    }
    
    /**
     * On IOException the error is logged, the key stays absent from commandTemplates, and the
     * constructor goes on to load the remaining templates.
     */
    private void loadCommandTemplate(Context context, String key, int id) {
        try {
            InputStream is = context.getResources().openRawResource(id);
            String template=IOUtils.readStream(is);
            commandTemplates.put(key, template);
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "Error in initialization.", e);
        }
    }
    
    /**
     * Returns the SetAVTransportURI error text or null. With a null item it still sends Stop and
     * then returns null, which play treats like success.
     */
    private String setUp(Device dev, FeedItem item, boolean isTrailer) {
        this.stopPlayback(dev);
        if (item == null) {
            return null;
        }
        AVTransportResources data = DIDLUtil.generateDIDL(item, dev, isTrailer, "G");
        String res = this.setAVTransportURI(dev, data.getAvTransportURI(), data.getAvTransportURIMetaData());
        if (res == null) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                
            }
        }
        return res;
    }
    
    /**
     * Sends Play by itself. It returns false for a null device, a missing service or action, a
     * UPnP error code or a failed HTTP status.
     */
    private boolean play(Device dev) {
        if (dev == null) {
            return false;
        }
        
        UpnpService avTransport = ((UpnpDevice) dev).getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (avTransport != null) {
            String action = avTransport.getAction("Play");
            if (action != null) {
                String template = commandTemplates.get(KEY_PLAY_COMMAND);
                UPnPRequest requestMessage = new UPnPRequest(template.getBytes(), (UpnpDevice) dev, "urn:schemas-upnp-org:service:AVTransport:1", action);
                UPnPResponse response = requestMessage.postMessage();
                return response.getErrorCode() > 0 ? false : HTTPStatus.isSuccessful(response.getStatusCode());
            }
        }
        return false;
    }
    
    /**
     * Shared by stop and by every path that loads a new URI, which calls it first.
     */
    private boolean stopPlayback(Device dev) {
        UpnpService avTransport = ((UpnpDevice) dev).getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (avTransport != null) {
            String action = avTransport.getAction("Stop");
            if (action != null) {
                String template = commandTemplates.get(KEY_STOP_COMMAND);
                UPnPRequest requestMessage = new UPnPRequest(template.getBytes(), (UpnpDevice) dev, "urn:schemas-upnp-org:service:AVTransport:1", action);
                UPnPResponse response = requestMessage.postMessage();
                return response.getErrorCode() > 0 ? false : HTTPStatus.isSuccessful(response.getStatusCode());
            }
        }
        return false;
    }
    
    /**
     * Returns null on success, and also when the device lacks AVTransport or its SetAVTransportURI
     * action, so callers go on to send Play in that case. Otherwise it returns a message: one
     * mapped from the UPnP error code when a code is present, else the generic localized player
     * error.
     */
    private String setAVTransportURI(Device dev, String avTransportURI, String avTransportURIMetaData) {
        UpnpService avTransport = ((UpnpDevice) dev).getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (avTransport != null) {
            String action = avTransport.getAction("SetAVTransportURI");
            if (action != null) {
                String template = commandTemplates.get(KEY_SET_AV_TRANSPORT_URI_COMMAND);
                // The URI and the DIDL metadata are XML-escaped because they sit as text inside the
                // SOAP body; unescaped, their markup characters would be parsed as part of the
                // envelope.
                String replaced = template.replace("{uri}", XMLUtil.escapeXMLChars(avTransportURI));
                replaced = replaced.replace("{didl}", XMLUtil.escapeXMLChars(avTransportURIMetaData));
                UPnPRequest requestMessage = new UPnPRequest(replaced.getBytes(), (UpnpDevice) dev, "urn:schemas-upnp-org:service:AVTransport:1", action);
                UPnPResponse response = requestMessage.postMessage();
                return (response.getErrorCode() > 0 ? getErrorMsg("SetAVTransportURI", response.getErrorCode()) :
                        (!HTTPStatus.isSuccessful(response.getStatusCode()) ? 
                            AmsApplication.getApplication().getString(R.string.lstr_player_error_message) : null));
            }
        }
        return null;
    }
    
    /**
     * Only SetAVTransportURI has specific texts, for codes 714, 715, 716 and 718. Any other code
     * or action gives the localized generic message; for example, 716 yields the not-found text,
     * while 717 falls back to the generic one.
     */
    private String getErrorMsg(String action, int code) {
        String msg = AmsApplication.getApplication().getString(R.string.lstr_player_error_message);
        if (action.equals("SetAVTransportURI")) {
            switch (code) {
            case 714:
                msg = "The specified resource has a MIME-type which is not supported by the AVTransport service.";
                break;
            case 715:
                msg = "The resource is already being played.";
                break;
            case 716:
                msg = "The specified resource cannot be found in the network.";
                break;
            case 718:
                msg = "The specified instanceID is invalid for this AVTransport.";
                break;
            }
        }
        return msg;
    }

    /**
     * Returns null for a null device or on any failure, and getPositionInfo then leaves the
     * transport state unset.
     */
    private TransportInfo getTransportInfo(Device dev) {
        if (dev == null) {
            return null;
        }
        
        UpnpService avTransport = ((UpnpDevice) dev).getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (avTransport != null) {
            String action = avTransport.getAction("GetTransportInfo");
            if (action != null) {
                String template = commandTemplates.get(KEY_GET_TRANSPORT_INFO_COMMAND);
                UPnPRequest requestMessage = new UPnPRequest(template.getBytes(), (UpnpDevice) dev, "urn:schemas-upnp-org:service:AVTransport:1", action);
                UPnPResponse response = requestMessage.postMessage();
                return response.getErrorCode() > 0 ? null : (!HTTPStatus.isSuccessful(response.getStatusCode()) ? null : 
                    TransportInfo.fromUPnPResponse((GetTransportInfoUPnPResponse)response));
            }
        } 
        
        return null;
    }

    /**
     * Queries the ConnectionManager service and returns the Sink value from the reply. It returns
     * null when the service or action is missing or the request fails, and like the other commands
     * it requires a UpnpDevice.
     */
    @Override
    public String getProtocolInfo(Device dev) {
        UpnpService connectionManager = ((UpnpDevice) dev).getService("urn:schemas-upnp-org:service:ConnectionManager:1");
        if (connectionManager != null) {
            String action = connectionManager.getAction("GetProtocolInfo");
            if (action != null) {
                String template = commandTemplates.get(KEY_GET_PROTOCOL_INFO_COMMAND);
                UPnPRequest requestMessage = new UPnPRequest(template.getBytes(), (UpnpDevice) dev, "urn:schemas-upnp-org:service:ConnectionManager:1", action);
                UPnPResponse response = requestMessage.postMessage();
                return response.getErrorCode() > 0 ? null : (!HTTPStatus.isSuccessful(response.getStatusCode()) ? null : 
                    ((GetProtocolInfoUPnPResponse)response).getSink());
            }
        } 
        return null;
    }
}
