/*
 * Declares the operations a playback backend provides for a UPnP device: starting ads, feed items
 * and the welcome message, transport control, volume and position queries, plus a linear-support
 * flag and protocol info.
 */
package com.telmezo.ams.service.device;

import com.telmezo.ams.service.data.AdItem;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.upnp.Device;

public interface DeviceAdapter {

    public abstract boolean supportsLinear();

    public abstract String getProtocolInfo(Device device);

    public abstract boolean playAd(AdItem adItem, Device device);

    /**
     * Unlike the other playback calls, it returns a String rather than a success flag.
     */
    public abstract String play(Device device, FeedItem feedItem, int volume, boolean useTranscoding);

    public abstract int getVolume(Device device);

    public abstract PositionInfo getPositionInfo(Device device,
            int numberOfPublishedFiles);

    public abstract int setVolume(Device device, int volume);

    public abstract boolean pause(Device device);

    public abstract boolean resume(Device device);

    public abstract boolean stop(Device device);

    public abstract boolean seek(Device device, int position);
    
    public abstract boolean playWelcomeMessage(Device device);

}
