package com.telmezo.ams.upnp.device;

import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ssdp.SSDPPacket;

import java.util.List;
import java.util.Vector;

/**
 * A UPnP device (renderer or media server) as the MediaController's control point sees it: the
 * description data CyberLink read, plus what the app learned about it (Apple TV, forced MPEG2,
 * proxy mode, Xbox, the renderer's protocol info and the id the gateway knows it by).
 */
public interface Device {

	String getUDN();

	String getFriendlyName();

	String getDeviceType();

	String getLocation();

	String getManufacture();

	String getModelName();

	String getModelNumber();

	String getModelDescription();

	/**
	 * The SSDP packet the device was last seen by.
	 */
	SSDPPacket getSSDPPacket();

	/**
	 * IP address the device answers from, or null if it is not known.
	 */
	String getRemoteAddress();

	List<Service> getServiceList();

	Service getService(String serviceType);

	Vector<Icon> getIconList();

	boolean isAppleTV();

	boolean isForceMPEG2();

	void setForceMPEG2(boolean forceMPEG2);

	void setProxyMode(boolean proxyMode);

	boolean isXbox();

	void setXbox(boolean xbox);

	/**
	 * The renderer's Sink protocol list from ConnectionManager GetProtocolInfo, or null.
	 */
	String getProtocolInfo();

	void setProtocolInfo(String protocolInfo);

	int getAmsDeviceId();

	void setAmsDeviceId(int amsDeviceId);
}
