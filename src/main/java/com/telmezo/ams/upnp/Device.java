package com.telmezo.ams.upnp;

import java.net.DatagramPacket;

/**
 * A device the app can play to: a UPnP renderer or a Roku found by SSDP, a cast receiver, or an
 * Apple TV. Devices sort by priority ordinal, then by amsDeviceId.
 */
public interface Device extends Comparable<Device> {

	/**
	 * Sort order of the renderer list: lower ordinals come first, so the enum order is the
	 * order in which brands are listed.
	 */
	public enum Priority {
		SAMSUNG,
		LG,
		SONY,
		SHARP,
		PANASONIC,
		PHILIPS,
		XBOX,
		CHROMECAST,
		OTHER
	}

	public String getUDN();

	public String getFriendlyName();

	/**
	 * The SSDP datagram the device was found by, or null for devices not found by SSDP.
	 */
	public DatagramPacket getSSDPPacket();

	public String getDeviceType();

	/**
	 * URL of the device description, or null if there is none.
	 */
	public String getLocation();

	/**
	 * IP address of the device as a dotted string, or null if it is not known.
	 */
	public String getRemoteAddress();

	public int getAmsDeviceId();

	public void setAmsDeviceId(int amsDeviceId);

	public String getManufacturer();

	public String getModelName();

	public String getModelNumber();

	public boolean isProxyMode();

	public boolean isXbox();

	public int getIconResId();

	public void setIconResId(int iconResId);

	public boolean isForceMPEG2();

	/**
	 * Fills the short and long display names from the manufacturer, model and friendly name.
	 */
	public void setCustomNames();

	public String getShortName();

	public String getLongName();

	public Priority getPriority();

	public boolean isSeekSupported();

}
