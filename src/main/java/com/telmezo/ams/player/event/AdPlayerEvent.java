/*
 * Carries an ad player event name and its AdItem, which AdPlayerEventHandler matches against the
 * ad's tracking events.
 */
package com.telmezo.ams.player.event;

import com.telmezo.ams.upnp.av.controller.AdItem;

public class AdPlayerEvent implements PlayerEvent {

	private String eventType;
	private AdItem ad;
	
	public AdPlayerEvent(String eventType, AdItem ad) {
		super();
		this.eventType = eventType;
		this.ad = ad;
	}

	public String getEventType() {
		return eventType;
	}

	public AdItem getAd() {
		return ad;
	}
}
