/*
 * Wraps a CyberGarage Action and exposes its Speed input argument as a string, reading and writing
 * it on the wrapped action on each call rather than keeping a field.
 */
package com.telmezo.ams.upnp.av.controller;

import org.cybergarage.upnp.Action;

public class PlayAction extends BaseControllerAction {
	// In arguments
	protected static final String SPEED = "Speed";
	
	public PlayAction(Action action)
	{
		super(action);
	}
	
	public String getSpeed()
	{
		return action.getArgumentValue(SPEED);
	}

	public void setSpeed(String value)
	{
		action.setArgumentValue(SPEED, value);
	}
}
