/*
 * Callbacks Ssdp makes, often from background threads, as devices appear or vanish.
 */
package com.telmezo.ams.upnp.ssdp;

import com.telmezo.ams.upnp.Device;

public interface SsdpListener
{
    public void onDeviceRemoved(Device device);

    public void onDeviceAdded(Device device);

    public void onDialDeviceAdded(Device device);
}
