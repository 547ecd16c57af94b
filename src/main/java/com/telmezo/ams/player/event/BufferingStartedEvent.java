package com.telmezo.ams.player.event;

/**
 * This event should be triggered when video buffering is started
 * @see com.telmezo.ams.player.event.PlayerEvent
 */
public class BufferingStartedEvent implements PlayerEvent {
}
