/*
 * Maps a CyberGarage Action's Channel and DesiredVolume input arguments to string accessors; the
 * volume travels as a string, so any numeric conversion is left to the caller, and every call
 * reads or writes the wrapped action directly.
 */
package com.telmezo.ams.upnp.av.controller;

import org.cybergarage.upnp.Action;

public class SetVolumeAction extends BaseControllerAction {
	// In arguments
	protected static final String CHANNEL = "Channel";
	protected static final String DESIRED_VOLUME = "DesiredVolume";
	
	public SetVolumeAction(Action action)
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

	public String getDesiredVolume()
	{
		return action.getArgumentValue(DESIRED_VOLUME);
	}

	public void setDesiredVolume(String value)
	{
		action.setArgumentValue(DESIRED_VOLUME, value);
	}
}
