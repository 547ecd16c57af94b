package com.telmezo.ams.upnp;

import com.telmezo.ams.upnp.device.DeviceChangeListener;
import com.telmezo.ams.upnp.device.DiscoveredDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CyberLink's control point (SSDP search and notify handling, description download, GENA),
 * handing each root device to the app's listeners as a {@link DiscoveredDevice}. The same object
 * is handed out for a device from its appearance until it is removed, so the flags the app sets
 * on it stay.
 */
public class ControlPoint extends org.cybergarage.upnp.ControlPoint {

	private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<DeviceChangeListener>();
	private final Map<String, DiscoveredDevice> devices = new HashMap<String, DiscoveredDevice>();

	public void addDeviceChangeListener(DeviceChangeListener listener) {
		listeners.add(listener);
	}

	public void removeDeviceChangeListener(DeviceChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void performAddDeviceListener(org.cybergarage.upnp.Device dev) {
		super.performAddDeviceListener(dev);
		DiscoveredDevice device = new DiscoveredDevice(dev.getRootNode(), dev.getDeviceNode());
		synchronized (devices) {
			devices.put(dev.getUDN(), device);
		}
		for (DeviceChangeListener listener : listeners) {
			listener.deviceAdded(device);
		}
	}

	@Override
	public void performRemoveDeviceListener(org.cybergarage.upnp.Device dev) {
		super.performRemoveDeviceListener(dev);
		DiscoveredDevice device;
		synchronized (devices) {
			device = devices.remove(dev.getUDN());
		}
		if (device == null) {
			device = new DiscoveredDevice(dev.getRootNode(), dev.getDeviceNode());
		}
		for (DeviceChangeListener listener : listeners) {
			listener.deviceRemoved(device);
		}
	}

	/**
	 * Forgets the device and tells the listeners it is gone.
	 */
	protected void removeDevice(com.telmezo.ams.upnp.device.Device dev) {
		DiscoveredDevice device;
		synchronized (devices) {
			device = devices.get(dev.getUDN());
		}
		if (device != null) {
			removeDevice((org.cybergarage.upnp.Device) device);
		}
	}
}
