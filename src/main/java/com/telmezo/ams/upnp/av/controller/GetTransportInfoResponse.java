/*
 * Snapshot of three transport output arguments (state, status and speed) read by name from a
 * CyberGarage Action; with no setters, the values are fixed once createFromAction returns.
 */
package com.telmezo.ams.upnp.av.controller;

import org.cybergarage.upnp.Action;

public class GetTransportInfoResponse {
	// Output arguments
	private String currentTransportState = null;
	private String currentTransportStatus = null;
	private String currentSpeed = null;
	
	/**
	 * Only this factory fills the fields; an instance built with the implicit constructor keeps
	 * all three null.
	 */
	protected static GetTransportInfoResponse createFromAction(Action action)
	{
		GetTransportInfoResponse response = new GetTransportInfoResponse();
		response.currentTransportState = action.getArgumentValue("CurrentTransportState");
		response.currentTransportStatus = action.getArgumentValue("CurrentTransportStatus");
		response.currentSpeed = action.getArgumentValue("CurrentSpeed");
		return response;
	}

	public String getCurrentTransportState()
	{
		return currentTransportState;
	}

	public String getCurrentTransportStatus()
	{
		return currentTransportStatus;
	}

	public String getCurrentSpeed()
	{
		return currentSpeed;
	}
}
