/*
 * Gives string access to the NextURI and NextURIMetaData input arguments: each accessor reads or
 * writes the named argument on the wrapped CyberGarage Action, with no field of its own, so a
 * value set here is visible through the action itself.
 */
package com.telmezo.ams.upnp.av.controller;

import org.cybergarage.upnp.Action;

public class SetNextAVTransportURIAction extends BaseControllerAction {
	// In arguments
	protected static final String NEXT_URI = "NextURI";
	protected static final String NEXT_URI_META_DATA = "NextURIMetaData";
	
	public SetNextAVTransportURIAction(Action action)
	{
		super(action);
	}
	
	public String getNextURI()
	{
		return action.getArgumentValue(NEXT_URI);
	}

	public void setNextURI(String value)
	{
		action.setArgumentValue(NEXT_URI, value);
	}

	public String getNextURIMetaData()
	{
		return action.getArgumentValue(NEXT_URI_META_DATA);
	}

	public void setNextURIMetaData(String value)
	{
		action.setArgumentValue(NEXT_URI_META_DATA, value);
	}
}
