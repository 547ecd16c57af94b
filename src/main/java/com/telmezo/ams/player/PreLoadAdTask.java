/*
 * Thread that fetches ads for a channel, device and next item through AdManager.getAds. getAdItems
 * returns them only for a matching channel and video id, and returns null otherwise or before run
 * has set them.
 */
package com.telmezo.ams.player;

import com.telmezo.ams.service.data.AdItem;

class PreLoadAdTask extends Thread {
	
	private AdItem[] adItems;
	private String nextItemId;
	private int channelId;
	private int amsDeviceId;
	
	
	public PreLoadAdTask(int channelId, int amsDeviceId, String nextItemId) {
		this.channelId = channelId;
		this.amsDeviceId = amsDeviceId;
		this.nextItemId = nextItemId;
	}
	
	
	@Override
	public void run() {
		adItems = AdManager.getAds(channelId, amsDeviceId, nextItemId, false);
	}
	
	
	public AdItem[] getAdItems(int channelId, String videoId) {
		if (this.channelId == channelId && this.nextItemId.equals(videoId)) {
			return adItems;
		}
		return null;
	}
}
