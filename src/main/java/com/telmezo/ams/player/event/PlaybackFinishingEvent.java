/*
 * Player event carrying the remaining playback time and whether the finishing item is an ad; the
 * fields default to 0 and false.
 */
package com.telmezo.ams.player.event;

public class PlaybackFinishingEvent implements PlayerEvent {
	
	private int remainingTime;
	private boolean isAd;
	
	public boolean isAd() {
		return isAd;
	}

	public void setAd(boolean isAd) {
		this.isAd = isAd;
	}

	public int getRemainingTime() {
		return remainingTime;
	}

	public void setRemainingTime(int remainingTime) {
		this.remainingTime = remainingTime;
	}
}
