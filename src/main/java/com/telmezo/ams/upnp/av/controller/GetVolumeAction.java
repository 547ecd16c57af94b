/*
 * Typed view over a CyberGarage Action: getChannel and setChannel read and write its Channel
 * argument on the action held by BaseControllerAction, keeping no field of their own.
 */
package com.telmezo.ams.upnp.av.controller;

import org.cybergarage.upnp.Action;

public class GetVolumeAction extends BaseControllerAction {
	// In arguments
	protected static final String CHANNEL = "Channel";
	// Result argument
	protected static final String CURRENT_VOLUME = "CurrentVolume";
	
	public GetVolumeAction(Action action)
	{
		super(action);
	}
	
	public String getChannel()
	{
		return action.getArgumentValue(CHANNEL);
	}

	public void setChannel(String value)
	{
		action.setArgumentValue(CHANNEL, value);
	}
}
