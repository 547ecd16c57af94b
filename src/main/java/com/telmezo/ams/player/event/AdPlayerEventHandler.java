/*
 * Starts one background thread per ad event. For each tracking event whose name matches the event
 * type, the thread marks it consumed and opens its URL through AdManager.
 */
package com.telmezo.ams.player.event;

import com.telmezo.ams.player.AdManager;
import com.telmezo.ams.upnp.av.controller.TrackingEvent;

public class AdPlayerEventHandler {

	public void onAdPlayerEvent(final AdPlayerEvent event) {
		Thread t = new Thread( new Runnable() {
			
			// These fields are read when the Runnable is built, on the calling thread.
			String eventType = event.getEventType();
			TrackingEvent[]	subscribedToEvents = event.getAd().getTrackingEvents();
			
			@Override
			public void run() {
				if (subscribedToEvents == null) {
					return;
				}
				for (TrackingEvent te : subscribedToEvents) {
					if (eventType.equals(te.getEvent()) 
							|| ("start".equals(eventType) && "fullscreen".equals(te.getEvent()))) {
						// Consumed flags are set and read under each TrackingEvent's lock because
						// handler threads for the same ad can run concurrently.
						synchronized (te) {
							te.setConsumed(true);
						}
						AdManager.openUrl(te.getUrl());
					}
				}
				// Ads are checked again for the channel only if the ad was stopped before its first quartile
				if (eventType.equals("stop")) {
					int channelId = event.getAd().getChannelId();
					// isEventConsumed checks only the first entry named firstQuartile and returns
					// false if there is none.
					if (isEventConsumed("firstQuartile")) {
						AdManager.setCheckForAds(channelId, false);
					} else {
						AdManager.setCheckForAds(channelId, true);
					}
				}
			}
			private boolean isEventConsumed(String event) {
				boolean isEventConsumed = false;
				for (TrackingEvent te : subscribedToEvents) {
					if (te.getEvent().equals(event)) {
						synchronized (te) {
							isEventConsumed = te.isConsumed();
						}
						break;
					}
				}
				return isEventConsumed;
			}
		});
		t.start();
	}
	
}
