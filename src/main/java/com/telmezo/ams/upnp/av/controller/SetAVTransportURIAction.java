/*
 * Wraps a CyberGarage Action to read and write its CurrentURI and CurrentURIMetaData input
 * arguments as strings; the getters and setters hold no state of their own and act on the action
 * kept by BaseControllerAction.
 */
package com.telmezo.ams.upnp.av.controller;

import org.cybergarage.upnp.Action;

public class SetAVTransportURIAction extends BaseControllerAction {
	// In arguments
	protected static final String CURRENT_URI = "CurrentURI";
	protected static final String CURRENT_URI_META_DATA = "CurrentURIMetaData";
	
	public SetAVTransportURIAction(Action action)
	{
		super(action);
	}
	
	public String getCurrentURI()
	{
		return action.getArgumentValue(CURRENT_URI);
	}

	public void setCurrentURI(String value)
	{
		action.setArgumentValue(CURRENT_URI, value);
	}

	public String getCurrentURIMetaData()
	{
		return action.getArgumentValue(CURRENT_URI_META_DATA);
	}

	public void setCurrentURIMetaData(String value)
	{
		action.setArgumentValue(CURRENT_URI_META_DATA, value);
	}
}
