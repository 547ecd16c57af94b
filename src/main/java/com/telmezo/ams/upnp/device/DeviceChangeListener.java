package com.telmezo.ams.upnp.device;

/**
 * Told by the ControlPoint when a root device appears on the network or goes away.
 */
public interface DeviceChangeListener {

	void deviceAdded(Device dev);

	void deviceRemoved(Device dev);
}
