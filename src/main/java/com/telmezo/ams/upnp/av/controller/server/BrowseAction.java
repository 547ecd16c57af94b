/*
 * Wraps a CyberLink Action so a caller can fill the Browse request arguments by name, post it, and
 * then read the reply through getArgument. Request and reply values live in the same wrapped
 * action, so each setter writes straight into the action that postControlAction sends. Setters
 * called after a post change what any later post sends.
 */
package com.telmezo.ams.upnp.av.controller.server;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;

/**
 * The ContentDirectory Browse action of a media server: set the request arguments, post, then
 * read Result, NumberReturned and TotalMatches from the arguments.
 */
public class BrowseAction
{
	// In arguments
	public static final String OBJECT_ID = "ObjectID";
	public static final String BROWSE_FLAG = "BrowseFlag";
	public static final String FILTER = "Filter";
	public static final String STARTING_INDEX = "StartingIndex";
	public static final String REQUESTED_COUNT = "RequestedCount";
	public static final String SORT_CRITERIA = "SortCriteria";

	private Action action;

	public BrowseAction(Action action)
	{
		this.action = action;
	}

	/**
	 * Exposes the wrapped action, for example to read its control status after a failed post.
	 */
	public Action getAction()
	{
		return action;
	}

	public void setObjectID(String id)
	{
		action.setArgumentValue(OBJECT_ID, id);
	}

	public void setBrowseFlag(String browseFlag)
	{
		action.setArgumentValue(BROWSE_FLAG, browseFlag);
	}

	public void setFilter(String filter)
	{
		action.setArgumentValue(FILTER, filter);
	}

	public void setStartingIndex(int index)
	{
		action.setArgumentValue(STARTING_INDEX, index);
	}

	public void setRequestedCount(int count)
	{
		action.setArgumentValue(REQUESTED_COUNT, count);
	}

	public void setSortCriteria(String sortCriteria)
	{
		action.setArgumentValue(SORT_CRITERIA, sortCriteria);
	}

	/**
	 * Reply arguments such as Result are read from here only after postControlAction has returned
	 * true.
	 */
	public Argument getArgument(String name)
	{
		return action.getArgument(name);
	}

	public boolean postControlAction()
	{
		// Returns false when the device cannot be reached or answers with an error.
		return action.postControlAction();
	}
}
