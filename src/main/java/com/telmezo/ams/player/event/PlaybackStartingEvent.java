/*
 * Player event for the start of playback, carrying the video's width, height and duration plus an
 * ad flag.
 */
package com.telmezo.ams.player.event;

public class PlaybackStartingEvent implements PlayerEvent {

	private boolean isAd;
	private int videoWidth;
	private int videoHeight;
	private int videoDuration;
	
	/**
	 * The no-argument constructor leaves size and duration at 0, and no setters exist for them.
	 */
	public PlaybackStartingEvent() {		
	}	
	
	public PlaybackStartingEvent(int videoWidth, int videoHeight, int videoDuration) {
		super();
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.videoDuration = videoDuration;
	}

	public int getVideoWidth() {
		return videoWidth;
	}
	
	public int getVideoHeight() {
		return videoHeight;
	}
	
	public int getVideoDuration() {
		return videoDuration;
	}

	public boolean isAd() {
		return isAd;
	}

	public void setAd(boolean isAd) {
		this.isAd = isAd;
	}
	
}
