package com.telmezo.ams.upnp.av.controller;

import org.cybergarage.upnp.Action;

/**
 * Base of the AVTransport, RenderingControl and ConnectionManager action wrappers: sets the
 * arguments every such action takes and posts the action to the device.
 */
public class BaseControllerAction {
	// In arguments
	protected static final String INSTANCE_ID = "InstanceID";

	/**
	 * The wrapped action; its argument values are the request and, after posting, the reply.
	 */
	protected Action action;

	public BaseControllerAction(Action action)
	{
		this.action = action;
	}

	public String getInstanceID()
	{
		return action.getArgumentValue(INSTANCE_ID);
	}

	public void setInstanceID(String value)
	{
		action.setArgumentValue(INSTANCE_ID, value);
	}

	/**
	 * Sends the action to the device's control URL. On false, the action's control status holds
	 * the UPnP error code and description.
	 */
	public boolean postControlAction()
	{
		return action.postControlAction();
	}
}
