package com.telmezo.ams.player.event;

/**
 * Marker interface for all player events.
 * 
 */
public interface PlayerEvent {	
}
