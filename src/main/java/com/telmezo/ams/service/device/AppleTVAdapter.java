/*
 * Drives an AppleTV device through the DeviceAdapter calls. Each method gets the device's
 * connection from DeviceConnectionService, sends one command and turns the response code into its
 * result. play picks the URL from the item's type and links, and playAd builds an encrypted
 * stream-server URL. getPositionInfo reads position and duration back to infer a transport state.
 * Volume, protocol info and linear support return fixed values without contacting the device.
 */
package com.telmezo.ams.service.device;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.airplay.AppleTV;
import com.telmezo.ams.airplay.DeviceConnection;
import com.telmezo.ams.airplay.DeviceConnectionService;
import com.telmezo.ams.airplay.DeviceResponse;
import com.telmezo.ams.airplay.command.DeviceCommand;
import com.telmezo.ams.airplay.command.PlayCommand;
import com.telmezo.ams.airplay.command.PlayPhotoCommand;
import com.telmezo.ams.airplay.command.RateCommand;
import com.telmezo.ams.airplay.command.ScrubCommand;
import com.telmezo.ams.airplay.command.StopCommand;
import com.telmezo.ams.service.DeviceController;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.data.AdItem;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ParamCrypt;

public class AppleTVAdapter implements DeviceAdapter {
    
    /**
     * Values for play's mode argument. They only affect photos, where NEXT and PREVIOUS choose a
     * slide direction.
     */
    public static final int DEFAULT = 0;
    public static final int NEXT = 1;
    public static final int PREVIOUS = -1;

    /**
     * Returns null on success and an error message otherwise. dev must be an AppleTV, because the
     * connection lookup casts it.
     */
    @Override
    public String play(Device dev, FeedItem item, int mode, boolean isTrailer) {
        String errorMsg = null;
        if (item == null) {
            errorMsg = "An error has occurred.";
        }
        else {
            Channel channel = AmsApplication.getApplication().getSharingService().getOriginalChannel(item);
            DeviceConnection deviceConnection = DeviceConnectionService
            .getConnection((AppleTV) dev);
            DeviceCommand c = null;
            // Image items become a photo command whose effect follows mode: NEXT slides left,
            // PREVIOUS slides right, and any other mode sends a null effect.
            if (item.getContentType().startsWith("image")) {
                String effect = null;
                if (mode == NEXT) {
                    effect = "SlideLeft";
                }
                else if (mode == PREVIOUS) {
                    effect = "SlideRight";
                }
                c = new PlayPhotoCommand(DIDLUtil.getAVTransportURI(item, channel, dev, isTrailer), effect);
            }
            else {
                // Video URLs are tried in order. A trailer always goes through DIDLUtil; otherwise
                // a cast URL wins, then an M3U8 item plays its direct link, and anything else
                // falls back to DIDLUtil.
                if (isTrailer) {
                    c = new PlayCommand(DIDLUtil.getAVTransportURI(item, channel, dev, isTrailer), 0.0);
                }
                else if (item.getCastUrl() != null) {
                    c = new PlayCommand(item.getCastUrl(), 0.0);
                }
                else if (item.isM3U8()) {
                    c = new PlayCommand(item.getDirectLink(), 0.0);
                    // Only this branch reports playback here, and it does so on its own thread so
                    // that sending the play command does not wait for the report.
                    new Thread() {
                        @Override
                        public void run() {
                            RemoteGateway.reportPlayback(item, channel, dev, isTrailer);
                        }
                     } .start();
                }
                else {
                    c = new PlayCommand(DIDLUtil.getAVTransportURI(item, channel, dev, isTrailer), 0.0);
                }
            }
            DeviceResponse deviceResponse = deviceConnection.sendCommand(c);
            // 401 maps to "Unauthorized", and any other non-200 code passes the device's response
            // message through.
            if (deviceResponse.getResponseCode() != 200) {
                if (deviceResponse.getResponseCode() == 401) {
                    errorMsg = "Unauthorized";
                }
                else {
                    errorMsg = deviceResponse.getResponseMessage();
                }
            }
        }
        return errorMsg;
    }

    @Override
    public boolean stop(Device dev) {
        DeviceConnection deviceConnection = DeviceConnectionService
                .getConnection((AppleTV) dev);
        DeviceResponse deviceResponse = deviceConnection
                .sendCommand(new StopCommand());
        return deviceResponse.getResponseCode() == 200;
    }

    /**
     * Pause sets the playback rate to zero and resume sets it back to one. Each reports success
     * only on code 200.
     */
    @Override
    public boolean pause(Device dev) {
        DeviceConnection deviceConnection = DeviceConnectionService
                .getConnection((AppleTV) dev);
        DeviceResponse deviceResponse = deviceConnection
                .sendCommand(new RateCommand("0.000000"));
        return deviceResponse.getResponseCode() == 200;
    }

    @Override
    public boolean resume(Device dev) {
        DeviceConnection deviceConnection = DeviceConnectionService
                .getConnection((AppleTV) dev);
        DeviceResponse deviceResponse = deviceConnection
                .sendCommand(new RateCommand("1.000000"));
        return deviceResponse.getResponseCode() == 200;
    }

    /**
     * Always -1, and the device is never contacted. setVolume does the same and ignores amount.
     */
    @Override
    public int getVolume(Device dev) {
        return -1;
    }

    @Override
    public int setVolume(Device dev, int amount) {
        return -1;
    }

    @Override
    public PositionInfo getPositionInfo(Device dev, int currentPosition) {
        try {
            DeviceConnection deviceConnection = DeviceConnectionService
                    .getConnection((AppleTV) dev);
            // A ScrubCommand without arguments is used here to read position and duration, while
            // seek passes the seconds to move to.
            DeviceResponse deviceResponse = deviceConnection.sendCommand(new ScrubCommand());
            if (deviceResponse.getResponseCode() == 200) {
                PositionInfo info = new PositionInfo();
                // Both values arrive as decimal strings and are truncated to whole seconds, so
                // "42.7" becomes 42. A missing or malformed value throws, and the method returns
                // null.
                int position = Float.valueOf((String) deviceResponse.getContentParameterMap().get("position")).intValue();
                int duration = Float.valueOf((String) deviceResponse.getContentParameterMap().get("duration")).intValue();
                // The state comes from comparing with the currentPosition the caller passes in.
                // Unchanged at 30 of 120 gives PAUSED_PLAYBACK, and unchanged at 119 of 120
                // (within one second of the end) gives STOPPED. A changed positive position gives
                // PLAYING. Position 0 stays TRANSITIONING unless duration is also 0, which gives
                // STOPPED.
                String state = "TRANSITIONING";
                if (position > 0) {
                    if (position == currentPosition) {
                        if (duration - position <= 1) {
                            state = "STOPPED";
                        }
                        else {
                            state = "PAUSED_PLAYBACK";
                        }
                    }
                    else {
                        state = "PLAYING";
                    }
                }
                if (position == 0 && duration == 0) {
                    state = "STOPPED";
                }
                info.setCurrentTransportState(state);
                info.setRelTime(Duration.format(position, true));
                info.setTrackDuration(Duration.format(duration, true));
                return info;
            }
        }
        catch (Exception e) {
            new PositionInfo().setCurrentTransportState("ERROR_OCCURRED");
        }
        // Null is returned both for a non-200 response and after any exception.
        return null;
    }

    @Override
    public boolean seek(Device dev, int seconds) {
        DeviceConnection deviceConnection = DeviceConnectionService
                .getConnection((AppleTV) dev);
        DeviceResponse deviceResponse = deviceConnection
                .sendCommand(new ScrubCommand(seconds));
        return deviceResponse.getResponseCode() == 200;
    }

    @Override
    public String getProtocolInfo(Device dev) {
        return null;
    }

    /**
     * A null device gives false without sending anything. Otherwise the fixed welcome URL is shown
     * as a photo with no transition effect.
     */
    @Override
    public boolean playWelcomeMessage(Device dev) {
        boolean success = false;
        if (dev != null) {
            DeviceConnection deviceConnection = DeviceConnectionService
                    .getConnection((AppleTV) dev);
            DeviceCommand c = new PlayPhotoCommand(DIDLUtil.WELCOME_URL, null);
            DeviceResponse deviceResponse = deviceConnection.sendCommand(c);
            if (deviceResponse.getResponseCode() == 200) {
                success = true;
            }
        }
        return success;
    }

    @Override
    public boolean playAd(AdItem adItem, Device device) {
        
        DeviceConnection deviceConnection = DeviceConnectionService
        .getConnection((AppleTV) device);
        // The ad's media URL is not sent directly. Its media file, channel id, device id, playback
        // id and duration go into a property set, which ParamCrypt encrypts into the path of a
        // stream-server URL ending in .mp4.
        String baseUrl = "http://" + NetworkUtil.getStreamServerIP() + ":" + RemoteGateway.streamServerPort + "/app/";
        AmsProperties params = AmsProperties.getInstance("G");
        params.setProperty("u", adItem.getMediaFile());
        params.setProperty("c", "preroll");
        params.setProperty("K", String.valueOf(adItem.getChannelId()));
        params.setProperty("i", String.valueOf(adItem.getChannelId()));
        params.setProperty("I", String.valueOf(device.getAmsDeviceId()));
        // Each ad play draws the next playback id from DeviceController.
        params.setProperty("1S", DeviceController.getNextPlaybackId());
        params.setProperty("1d", adItem.getDuration());
        String url = baseUrl + ParamCrypt.encrypt(params) + ".mp4";
        DeviceCommand c = new PlayCommand(url, 0.0);
        DeviceResponse deviceResponse = deviceConnection.sendCommand(c);
        return deviceResponse.getResponseCode() == 200;
    }

    @Override
    public boolean supportsLinear() {
        return false;
    }

}
