package com.telmezo.ams.service.data;

/**
 * An ad tracking pixel of the catalogue's ads: the URL to call when the player reaches the event
 * ("start", "fullscreen", "firstQuartile", "complete", "stop"). JSONUtils.populate fills it
 * through the setters, which it shares with the media controller's tracking event.
 */
public class TrackingEvent extends com.telmezo.ams.upnp.av.controller.TrackingEvent {
}
