/*
 * Holds the transport state, status and speed taken from a parsed GetTransportInfo response. Only
 * fromUPnPResponse sets them, so a default-constructed instance returns null for all three.
 */
package com.telmezo.ams.service.device;

public class TransportInfo {

	private String currentTransportState = null;
	
	private String currentTransportStatus = null;
	
	private String currentSpeed = null;

	public static TransportInfo fromUPnPResponse(GetTransportInfoUPnPResponse response) {
		TransportInfo result = new TransportInfo();
		result.currentTransportState = response.getCurrentTransportState();
		result.currentTransportStatus = response.getCurrentTransportStatus();
		result.currentSpeed = response.getCurrentSpeed();
		return result;
	}
	
	public String getCurrentTransportState() {
		return currentTransportState;
	}
	
	public String getCurrentTransportStatus() {
		return currentTransportStatus;
	}
	
	public String getCurrentSpeed() {
		return currentSpeed;
	}
}
