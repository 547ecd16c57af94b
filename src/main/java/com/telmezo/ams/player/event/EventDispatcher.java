/*
 * Observer that routes each PlayerEvent passed to update to the matching PlayerEventHandler
 * method, or to its own AdPlayerEventHandler for ad events. The checks run in order and the first
 * instanceof match wins. An event of any other type is ignored, and an argument that is not a
 * PlayerEvent throws ClassCastException at the cast.
 */
package com.telmezo.ams.player.event;

import java.util.Observable;
import java.util.Observer;

public class EventDispatcher implements Observer {

	private AdPlayerEventHandler adEventHandler;
	private PlayerEventHandler eventHandler;
	
	public EventDispatcher(PlayerEventHandler eventHandler) {
		this.eventHandler = eventHandler;
		adEventHandler = new AdPlayerEventHandler();
	}

	@Override
	public void update(Observable observable, Object arg) {
		PlayerEvent event = (PlayerEvent) arg;
		if (event instanceof ErrorEvent) {
			eventHandler.onErrorEvent(event);
		} else if (event instanceof StateChangeEvent) {
			eventHandler.onStateChangeEvent(event);
		} else if (event instanceof PlaybackPositionEvent) {
			eventHandler.onPlaybackPositionEvent(event);
		} else if (event instanceof PlaybackFinishingEvent) {
			eventHandler.onPlaybackFinishingEvent(event);
		} else if (event instanceof PlaybackStartingEvent) {
			eventHandler.onPlaybackStartingEvent(event);
		} else if (event instanceof ExitEvent) {
			eventHandler.onExitEvent(event);
		} else if (event instanceof VolumeChangeEvent) {
			eventHandler.onVolumeChangeEvent(event);
		} else if (event instanceof AdPlayerEvent) {
			adEventHandler.onAdPlayerEvent((AdPlayerEvent) event);
		}
	}

}
