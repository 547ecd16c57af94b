/*
 * Adapts a media-router route for a Cast receiver to the app's Device interface. The constructor
 * reads the library's CastDevice from the route extras and renders its IP address as dotted text.
 * Identity comes from the route id, names come from the route name and description, and most other
 * Device properties are fixed values. The VideoCastManager passed in is exposed to CastAdapter
 * through getManager, and compareTo orders devices by priority and then by AMS device id.
 */
package com.telmezo.ams.cast;

import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.telmezo.ams.R;
import com.telmezo.ams.upnp.Device;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import java.net.DatagramPacket;

public class CastDevice implements Device {
    private int amsDeviceId = 0;

    private MediaRouter.RouteInfo info;

    private int iconResId = 0;

    private VideoCastManager mCastManager;

    private com.google.android.gms.cast.CastDevice castDevice;

    private String ipAddress;

    private String shortName;

    private String longName;

    public CastDevice(MediaRouter.RouteInfo info, VideoCastManager castManager) {
        this.info = info;
        this.iconResId = R.drawable.mr_ic_media_route_on_holo_light;
        this.mCastManager = castManager;
        try {
            // If the extras hold no device or the address lookup throws, the exception is logged
            // and ipAddress stays null, so getRemoteAddress returns null.
            castDevice = com.google.android.gms.cast.CastDevice.getFromBundle(info.getExtras());
            byte[] address = castDevice.getIpAddress().getAddress();

            StringBuffer addrStr = new StringBuffer();
            for (int cnt = 0; cnt < address.length; cnt++) {
                // Java bytes are signed, so negative values are shifted by 256; for example, byte
                // -64 prints as 192.
                addrStr.append(address[cnt] < 0 ? 256 + address[cnt] : address[cnt]);
                // A dot follows each of the first three bytes, giving the four-part form for a
                // four-byte address.
                if (cnt < 3) {
                    addrStr.append('.');
                }
            }
            this.ipAddress = addrStr.toString();
        } catch (Exception ex) {
            Log.e("CastDevice", "Could not extract device ip address.", ex);
        }
    }

    @Override
    public String getUDN() {
        // The route id with a uuid: prefix is the UDN that CastAdapter compares to decide whether
        // setup is needed.
        return "uuid:" + info.getId();
    }

    @Override
    public String getFriendlyName() {
        return info.getName() + " (" + info.getDescription() + ")";
    }

    @Override
    public DatagramPacket getSSDPPacket() {
        return null;
    }

    @Override
    public String getDeviceType() {
        return "urn:dial-multiscreen-org:device:dial:1";
    }

    @Override
    public String getLocation() {
        return null;
    }

    @Override
    public String getRemoteAddress() {
        return this.ipAddress;
    }

    @Override
    public int getAmsDeviceId() {
        return amsDeviceId;
    }

    @Override
    public void setAmsDeviceId(int amsDeviceId) {
        this.amsDeviceId = amsDeviceId;
    }

    @Override
    public String getManufacturer() {
        return "Google Inc.";
    }

    @Override
    public String getModelName() {
        return "Eureka Dongle";
    }

    @Override
    public String getModelNumber() {
        return "1.0";
    }

    @Override
    public boolean isProxyMode() {
        return false;
    }

    @Override
    public boolean isXbox() {
        return false;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    protected VideoCastManager getManager() {
        return this.mCastManager;
    }

    protected com.google.android.gms.cast.CastDevice getCastDevice() {
        return this.castDevice;
    }

    @Override
    public boolean isForceMPEG2() {
        return false;
    }

    @Override
    public void setCustomNames() {
        shortName = "Chromecast";
        // Removes the short name in any letter case, plus the tokens [TV] and [], from the
        // friendly name. If nothing remains, the model name is used instead, so the long name
        // always has the form short name followed by the remainder in parentheses.
        String tempLongName = getFriendlyName().replaceAll("(?i)" + shortName, "").replaceAll("\\[TV\\]", "").replaceAll("\\[\\]", "").trim();
        if (tempLongName == null || tempLongName.length() == 0) {
            tempLongName = getModelName();
        }
        if (tempLongName != null && tempLongName.length() > 0) {
            longName = shortName + " (" + tempLongName + ")";
        } else {
            longName = shortName;
        }
    }

    /**
     * Returns an empty string until setCustomNames has run.
     */
    @Override
    public String getShortName() {
        if (shortName == null) {
            shortName = "";
        }
        return shortName;
    }

    @Override
    public String getLongName() {
        if (longName == null) {
            longName = "";
        }
        return longName;
    }

    /**
     * A lower priority ordinal sorts first, then a lower AMS device id. For example, with equal
     * priority, ids 3 against 5 give -1 and equal ids give 0; a higher ordinal on this side always
     * gives 1.
     */
    @Override
    public int compareTo(Device another) {
        int result = -1;

        if (getPriority().ordinal() >= another.getPriority().ordinal()) {
            if (getPriority().ordinal() > another.getPriority().ordinal()) {
                result = 1;
            } else if (this.amsDeviceId > another.getAmsDeviceId()) {
                result = 1;
            } else if (this.amsDeviceId >= another.getAmsDeviceId()) {
                result = 0;
            }
        }

        return result;
    }

    @Override
    public Priority getPriority() {
        return Priority.CHROMECAST;
    }

    @Override
    public boolean isSeekSupported() {
        return true;
    }
}
