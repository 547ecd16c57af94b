/*
 * Player event carrying two exit flags: whether to save the player state and whether to stop the
 * remote player. Both default to false.
 */
package com.telmezo.ams.player.event;

public class ExitEvent implements PlayerEvent {

	private boolean savePlayerState;
	private boolean stopRemotePlayer;
	
	public boolean isSavePlayerState() {
		return savePlayerState;
	}
	
	public void setSavePlayerState(boolean savePlayerState) {
		this.savePlayerState = savePlayerState;
	}

	public boolean isStopRemotePlayer() {
		return stopRemotePlayer;
	}

	public void setStopRemotePlayer(boolean stopRemotePlayer) {
		this.stopRemotePlayer = stopRemotePlayer;
	}
}
