/*
 * Callbacks that EventDispatcher invokes, one per non-ad event type, each receiving the event as
 * the PlayerEvent base type.
 */
package com.telmezo.ams.player.event;

public interface PlayerEventHandler {

	void onErrorEvent(PlayerEvent ev);
	void onStateChangeEvent(PlayerEvent ev);
	void onPlaybackFinishingEvent(PlayerEvent ev);
	void onPlaybackPositionEvent(PlayerEvent ev);
	void onPlaybackStartingEvent(PlayerEvent ev);
	void onExitEvent(PlayerEvent ev);
	void onVolumeChangeEvent(PlayerEvent ev);
	
}
