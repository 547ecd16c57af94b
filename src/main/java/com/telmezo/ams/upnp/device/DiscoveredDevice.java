package com.telmezo.ams.upnp.device;

import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.xml.Node;

import java.net.URL;

/**
 * A device found by the ControlPoint. It shares CyberLink's description nodes (so services,
 * icons and the last SSDP packet are CyberLink's own) and keeps the app's flags beside them.
 */
public class DiscoveredDevice extends org.cybergarage.upnp.Device implements Device {

	private boolean forceMPEG2 = false;
	private boolean proxyMode = false;
	private boolean xbox = false;
	private String protocolInfo = null;
	private int amsDeviceId = -1;

	public DiscoveredDevice(Node rootNode, Node deviceNode) {
		super(rootNode, deviceNode);
	}

	/**
	 * Found by SSDP, so never an Apple TV.
	 */
	@Override
	public boolean isAppleTV() {
		return false;
	}

	/**
	 * The sender of the last SSDP packet, else the host of the description URL.
	 */
	@Override
	public String getRemoteAddress() {
		SSDPPacket packet = getSSDPPacket();
		if (packet != null && packet.getRemoteAddress() != null) {
			return packet.getRemoteAddress();
		}
		try {
			return new URL(getLocation()).getHost();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean isForceMPEG2() {
		return forceMPEG2;
	}

	@Override
	public void setForceMPEG2(boolean forceMPEG2) {
		this.forceMPEG2 = forceMPEG2;
	}

	public boolean isProxyMode() {
		return proxyMode;
	}

	@Override
	public void setProxyMode(boolean proxyMode) {
		this.proxyMode = proxyMode;
	}

	@Override
	public boolean isXbox() {
		return xbox;
	}

	@Override
	public void setXbox(boolean xbox) {
		this.xbox = xbox;
	}

	@Override
	public String getProtocolInfo() {
		return protocolInfo;
	}

	@Override
	public void setProtocolInfo(String protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	@Override
	public int getAmsDeviceId() {
		return amsDeviceId;
	}

	@Override
	public void setAmsDeviceId(int amsDeviceId) {
		this.amsDeviceId = amsDeviceId;
	}
}
