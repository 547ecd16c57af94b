/*
 * Single-method callback contract that implementers use to receive a clicked Channel.
 */
package com.telmezo.ams.ui.expandlist;

import com.telmezo.ams.service.data.Channel;

public interface ExpandableListListener {
	public void onChannelClick(Channel channel);
}
