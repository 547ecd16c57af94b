/*
 * Roku form of a discovered device. It copies eleven fields from an already parsed UpnpDevice,
 * derives a control URL and host:port from the location, names itself Roku, reports no seek
 * support and always forces MPEG-2.
 */
package com.telmezo.ams.upnp;

import android.util.Log;

import java.net.URL;

public class RokuDevice extends UpnpDevice {

	public static final String DEVICE_TYPE_ROKU = "urn:roku-com:device:player:1-0";
	private String controlUrl;
	private String host;
	
	public RokuDevice(UpnpDevice device) {
		// Only these fields are copied; the service list, the names and the flags start at their
		// defaults.
		ssdpPacket = device.ssdpPacket; 
		deviceType = device.deviceType; 
		location = device.location;
		friendlyName = device.friendlyName; 
		urlBase = device.urlBase; 
		manufacturer = device.manufacturer;
		modelName = device.modelName;
		modelNumber = device.modelNumber;
		uniqueDeviceName = device.uniqueDeviceName; 
		uniqueServiceName = device.uniqueServiceName; 
		server = device.server; 
		
		try {
			URL u = new URL(getLocation());
			controlUrl = "http://" + u.getHost() + ":" + u.getPort() + "/";
			host = u.getHost() + ":" + u.getPort(); 
		} catch (Exception ex) {
    		Log.e("RokuDevice", "Failed to initialize control url", ex);
		}
	}

	@Override
	public void setCustomNames() {
		shortName = "Roku";
		longName = friendlyName;
	}

	public String getControlUrl() {
		return controlUrl;
	}
	
	public String getHost() {
		return host;
	}

	@Override
	public boolean isSeekSupported() {
		return false;
	}

	@Override
	public boolean isForceMPEG2() {
		return true;
	}
}
