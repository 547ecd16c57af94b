package com.telmezo.ams.ui.expandlist;

import com.telmezo.ams.service.data.ChannelGroup;

/**
 * Told about taps in the sectioned channel list: a channel icon, or a group's "show more".
 */
public interface ChannelListListener extends ExpandableListListener {
	/**
	 * Called with the group whose "show more" was clicked.
	 */
	public void onChannelGroupClick(ChannelGroup group);
}
