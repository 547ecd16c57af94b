package com.telmezo.ams.upnp;

import java.util.UUID;

/**
 * UPnP settings of the app. The XML parser and the other stack settings come from the CyberLink
 * UPnP class (getXMLParser() is inherited); this class adds the gateway session.
 */
public class UPnP extends org.cybergarage.upnp.UPnP {

	/**
	 * Session id given by the gateway; "-1" while no session has been started. Threads wait on
	 * this value, so it is volatile.
	 */
	public static volatile String gwSessionId = "-1";

	/**
	 * A new random id that the app sends when it asks the gateway to start a session.
	 */
	public static String createSessionId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

}
