/*
 * Player event carrying the string resource id of an error message.
 */
package com.telmezo.ams.player.event;

public class ErrorEvent implements PlayerEvent {

	private int messageResId;

	public int getMessageResId() {
		return messageResId;
	}

	public void setMessageResId(int messageResId) {
		this.messageResId = messageResId;
	}
}
