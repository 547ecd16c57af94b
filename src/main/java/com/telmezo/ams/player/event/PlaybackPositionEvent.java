package com.telmezo.ams.player.event;

/**
 * The player's position and the item's duration, both in seconds, sent while an item plays.
 */
public class PlaybackPositionEvent implements PlayerEvent {

	private final int position;
	private final int duration;
	private final boolean isAd;

	public PlaybackPositionEvent(int position, int duration, boolean isAd) {
		this.position = position;
		this.duration = duration;
		this.isAd = isAd;
	}

	public int getPosition() {
		return position;
	}

	public int getDuration() {
		return duration;
	}

	public boolean isAd() {
		return isAd;
	}
}
