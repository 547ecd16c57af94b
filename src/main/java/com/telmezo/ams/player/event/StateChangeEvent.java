/*
 * Player event carrying a Player.State and a message resource id.
 */
package com.telmezo.ams.player.event;

import com.telmezo.ams.player.Player;

public class StateChangeEvent implements PlayerEvent {
	
	private int messageResId;
	private Player.State state;

	public Player.State getState() {
		return state;
	}

	public void setState(Player.State state) {
		this.state = state;
	}

	public int getMessageResId() {
		return messageResId;
	}

	public void setMessageResId(int messageResId) {
		this.messageResId = messageResId;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StateChangeEvent)) {
			return false;
		}
		StateChangeEvent other = (StateChangeEvent)o;
		
		return (getState() == null ? other.getState() == null : getState().equals(other.getState())) && (getMessageResId() == other.getMessageResId());
	}

	@Override
	public int hashCode() {
		return 31 * (getState() == null ? 0 : getState().hashCode()) + getMessageResId();
	}

	
}
