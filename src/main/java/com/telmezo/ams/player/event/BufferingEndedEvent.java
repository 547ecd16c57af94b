package com.telmezo.ams.player.event;

/**
 * This event should be triggered when video buffering is stopped
 * @see com.telmezo.ams.player.event.PlayerEvent
 */
public class BufferingEndedEvent implements PlayerEvent {
}
