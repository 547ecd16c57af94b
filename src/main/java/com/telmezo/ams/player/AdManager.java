package com.telmezo.ams.player;

import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.ContentManager;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.upnp.av.controller.AdItem;
import com.telmezo.ams.upnp.av.controller.MediaController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pre-roll ads: whether a channel is checked for ads, fetching them from the ad server (through
 * the media controller for ControllerItems, through the content manager for FeedItems), ads
 * fetched ahead for the next item, and the tracking requests of an ad. The ad server is told how
 * many items of the channel have been viewed in this run.
 */
public class AdManager {

	private static final String TAG = "IMS:AdManager";

	/** How long a preloaded request may still take when its ads are wanted. */
	private static final long PRELOAD_WAIT_MS = 10000;

	private static final Map<Integer, Boolean> checkForAds = new ConcurrentHashMap<Integer, Boolean>();

	private static final Map<Integer, Integer> viewCounts = new ConcurrentHashMap<Integer, Integer>();

	private static PreLoadAdTask preLoadTask;

	/**
	 * Channels are checked for ads until an ad of theirs has been watched past its first quartile.
	 */
	public static boolean isCheckForAds(int channelId) {
		Boolean check = checkForAds.get(channelId);
		return check == null || check.booleanValue();
	}

	public static void setCheckForAds(int channelId, boolean check) {
		checkForAds.put(channelId, check);
	}

	private static synchronized int countView(int channelId) {
		Integer count = viewCounts.get(channelId);
		int next = (count == null ? 0 : count.intValue()) + 1;
		viewCounts.put(channelId, next);
		return next;
	}

	private static int nextViewCount(int channelId) {
		Integer count = viewCounts.get(channelId);
		return (count == null ? 0 : count.intValue()) + 1;
	}

	private static MediaController getMediaController() {
		SharingService service = AmsApplication.getApplication().getSharingService();
		return service != null ? service.getMediaController() : null;
	}

	/**
	 * The ads to play before the next item of the channel, or null when there are none. Each call
	 * counts one view of the channel.
	 */
	public static AdItem[] getAds(int channelId) {
		MediaController controller = getMediaController();
		if (controller == null) {
			return null;
		}
		return controller.getAds(channelId, countView(channelId));
	}

	/**
	 * Sends the ad to the TV; false when the TV is not known.
	 */
	static boolean playAd(AdItem ad, String rendererUdn) {
		MediaController controller = getMediaController();
		return controller != null && controller.playAd(ad, rendererUdn);
	}

	/**
	 * Ads for a FeedItem from the content manager (VAST), or null. With countView the request
	 * counts as a view of the channel; a request made ahead of time does not.
	 */
	public static com.telmezo.ams.service.data.AdItem[] getAds(int channelId, int amsDeviceId,
			String itemId, boolean countView) {
		SharingService service = AmsApplication.getApplication().getSharingService();
		ContentManager contentManager = service != null ? service.getContentManager() : null;
		if (contentManager == null) {
			return null;
		}
		int count = countView ? countView(channelId) : nextViewCount(channelId);
		return contentManager.getAds(channelId, count, amsDeviceId, itemId);
	}

	/**
	 * Starts fetching the ads of the next item in the background; a fetch for an earlier item is
	 * dropped.
	 */
	public static synchronized void preLoadAds(int channelId, int amsDeviceId, String itemId) {
		preLoadTask = new PreLoadAdTask(channelId, amsDeviceId, itemId);
		preLoadTask.start();
	}

	/**
	 * The ads fetched by preLoadAds for this item (waiting for the fetch to end), or null when
	 * none were fetched for it. Taking them counts the view.
	 */
	public static com.telmezo.ams.service.data.AdItem[] getPreLoadedAds(int channelId,
			int amsDeviceId, String itemId) {
		PreLoadAdTask task;
		synchronized (AdManager.class) {
			task = preLoadTask;
			preLoadTask = null;
		}
		if (task == null) {
			return null;
		}
		try {
			task.join(PRELOAD_WAIT_MS);
		} catch (InterruptedException e) {
			return null;
		}
		com.telmezo.ams.service.data.AdItem[] ads = task.getAdItems(channelId, itemId);
		if (ads != null) {
			countView(channelId);
		}
		return ads;
	}

	/**
	 * Sends a tracking request (GET) and drops the answer.
	 */
	public static void openUrl(String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url.trim()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			int code = conn.getResponseCode();
			if (code >= 400) {
				Log.w(TAG, "tracking request answered " + code + ": " + url);
				return;
			}
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[1024];
			while (in.read(buffer) != -1) {
				// drop
			}
			in.close();
		} catch (Exception e) {
			Log.w(TAG, "tracking request failed: " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
