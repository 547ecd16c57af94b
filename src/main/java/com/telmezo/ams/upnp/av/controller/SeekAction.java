/*
 * Wraps a CyberGarage Action so callers can set and read its Unit and Target input arguments as
 * strings; both accessors go straight to the wrapped action, so each value set lives only on that
 * action.
 */
package com.telmezo.ams.upnp.av.controller;

import org.cybergarage.upnp.Action;

public class SeekAction extends BaseControllerAction {
	// In arguments
	protected static final String UNIT = "Unit";
	protected static final String TARGET = "Target";
	
	public SeekAction(Action action)
	{
		super(action);
	}
	
	public String getUnit()
	{
		return action.getArgumentValue(UNIT);
	}

	public void setUnit(String value)
	{
		action.setArgumentValue(UNIT, value);
	}

	public String getTarget()
	{
		return action.getArgumentValue(TARGET);
	}

	public void setTarget(String value)
	{
		action.setArgumentValue(TARGET, value);
	}
}
