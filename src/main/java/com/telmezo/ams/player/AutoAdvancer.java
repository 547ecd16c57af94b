/*
 * Moves a remote player through a list of feed items as each one finishes, following the static
 * shuffle and repeat modes in PlayerActivity. On a finishing event, prepareNext picks and checks
 * the next index and may preload ads. A background thread then waits until RemotePlayer reports
 * the video done or stopped, and playNext starts the chosen item or its first preloaded ad. The
 * event callbacks and that thread share currentPlayingIndex, nextPlayingIndex and
 * nextPlaybackTask.
 */
package com.telmezo.ams.player;

import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.PurchaseManager;
import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.channelauth.ChannelSessionManager;
import com.telmezo.ams.logging.Logger;
import com.telmezo.ams.player.event.AdPlayerEvent;
import com.telmezo.ams.player.event.PlaybackFinishingEvent;
import com.telmezo.ams.player.event.PlayerEvent;
import com.telmezo.ams.player.event.PlayerEventHandler;
import com.telmezo.ams.player.event.StateChangeEvent;
import com.telmezo.ams.service.data.AdItem;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.data.Product;
import com.telmezo.ams.util.CommonUtil;

import java.util.List;

public class AutoAdvancer implements PlayerEventHandler 
{
	private final Logger logger = Logger.getLogger(AutoAdvancer.class);
	private List<FeedItem> data;
	private int currentPlayingIndex;
	/**
	 * Index chosen by prepareNext for playNext; -1 means nothing is left and the player is
	 * destroyed.
	 */
	private int nextPlayingIndex;
	private Thread nextPlaybackTask;
	/**
	 * One-shot flag: when set, the next prepareNext that finds an index skips the ad preload and
	 * clears the flag.
	 */
	private boolean skipAdCheck;


	public AutoAdvancer(List<FeedItem> items, int playingIndex) 
	{
		currentPlayingIndex = playingIndex;
		nextPlayingIndex = -1;
		data = items;
	}


	@Override
	public void onErrorEvent(PlayerEvent event) 
	{
		// Ignore me.
	}


	@Override
	public void onStateChangeEvent(PlayerEvent event) 
	{
		StateChangeEvent stateEvent = (StateChangeEvent) event;
		Player.State newState = stateEvent.getNewState();
		switch (newState) 
		{
			case PLAYING: 
				// Resuming from PAUSED is not reported as a new start. For an ad, the channel
				// comes from the feed item at currentPlayingIndex rather than from the ad.
				if (stateEvent.getOldState() != Player.State.PAUSED) 
				{
					Channel channel = AmsApplication.getApplication().getSharingService().getOriginalChannel(stateEvent.getItem());
					if (stateEvent.getItem() instanceof AdItem) 
					{
						channel = AmsApplication.getApplication().getSharingService().getOriginalChannel(data.get(currentPlayingIndex));
					}
					
					PlayerActivity.logPlaybackToGA(AmsApplication.getContext(), stateEvent.getDeviceItem(), stateEvent.getItem(), channel, "auto");
				}
				break;
			case PAUSED: break;
		}

	}


	@Override
	public void onPlaybackStartingEvent(PlayerEvent event) 
	{
		// Ignore me.
	}


	@Override
	public void onPlaybackFinishingEvent(PlayerEvent event) 
	{
		final PlaybackFinishingEvent finishedEvent = (PlaybackFinishingEvent) event;
		logger.info("onPlaybackFinishingEvent: "+finishedEvent.getRemainingTime());
		// A forced close interrupts any pending thread, then stops, clears and releases the
		// player.
		if (finishedEvent.isForceClose()) 
		{
			release();
			destroyPlayer();
			return;
		}
		
		// If a thread is already waiting, a remaining time of zero leaves it to finish. Any other
		// event interrupts it, so a fresh thread starts with a newly resolved next item.
		if (nextPlaybackTask != null) 
		{
			if (finishedEvent.getRemainingTime() == 0) return;
			
			try {
				nextPlaybackTask.interrupt();
				nextPlaybackTask = null;
			} catch (Exception e) {
				nextPlaybackTask = null;
				return;
			}
		}
		prepareNext(finishedEvent.isAd());
		nextPlaybackTask = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					logger.info("next playback task start");
					Player player = RemotePlayer.instance;
					while (player != null && player.getState() != Player.State.STOPPED) 
					{
						// Check at most every 15 seconds whether the current video has finished.
						try {
							// Remaining time times 1000 gives milliseconds, capped at 15000. With
							// duration 300 at position 290 the thread sleeps 10000; at position
							// 200 it sleeps 15000 and then checks again.
							int sleepTime = (player.getVideoDuration() - player.getCurrentPosition()) * 1000;
							if (sleepTime <= 0) break;
							
							logger.info("next playback task sleeping for: "+(sleepTime < 15000 ? sleepTime : 15000));
							Thread.sleep(sleepTime < 15000 ? sleepTime : 15000);
						} catch (Exception e) {
							// An interrupt from release or a restart lands here and ends the
							// thread without advancing.
							return;
						}
						
						// Paused time does not count, so the thread polls each second until
						// playback resumes.
						while (player != null && player.isPaused()) 
						{
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
								return;
							}
						}
						
					}
					playNext(finishedEvent.isAd());
				} finally {
					nextPlaybackTask = null;
				}
			}
		}); 
		nextPlaybackTask.start();
	}


	@Override
	public void onPlaybackPositionEvent(PlayerEvent event) 
	{
		// Ignore me.
	}


	@Override
	public void onVolumeChangeEvent(PlayerEvent event) 
	{
		// Ignore me.
	}


	@Override
	public void onBufferingStartedEvent(PlayerEvent event) 
	{
		// Ignore me.
	}


	@Override
	public void onBufferingStoppedEvent(PlayerEvent event) 
	{
		// Ignore me.
	}
	
	
	public void setSkipAdCheck(boolean skipAdCheckFlag) 
	{
		skipAdCheck = skipAdCheckFlag;
	}
	
	
	/**
	 * Resolves the next item to be played.
	 * 
	 * @param after_ad whether or not the next playable item is continuing after an ad has played.
	 */
	private void prepareNext(boolean after_ad) {
		logger.info("prepareNext start: "+skipAdCheck);
		// getNextIndex is asked again until it returns -1 or gives an index whose item passes both
		// checks. First, no login is required, or the user is logged in and has permission.
		// Second, the item is free, or has a known product that is either a purchased non-rental
		// or an active rental.
		while (true) {
			nextPlayingIndex = getNextIndex(after_ad);
			if (nextPlayingIndex == -1) return;
			
			FeedItem item = data.get(nextPlayingIndex);
			Channel originalChan = AmsApplication.getApplication().getSharingService().getOriginalChannel(item);
			if (originalChan != null && originalChan.isLoginRequired() 
					&& (!ChannelSessionManager.isUserLoggenIn(originalChan.getChannelId()) 
						|| !ChannelSessionManager.hasPermission(item))) 
			{
				// The user may not play this video (not logged in, not allowed to play).
				// Proceed with the next playable item.
				continue;
			}
			
			if (!item.isChargeable()) break;
			
			Product product = PurchaseManager.getProduct(((FeedItem)item).getMarketProductId());
			boolean hasPurchased = product != null && ((!product.isRental() && item.isPurchased()) || item.isActivelyRented());
			if (hasPurchased) break;
		}
		
		// Preloading is only for a new feed item. When after_ad is true, the index is the item its
		// ad preceded. A channel and a selected device are also needed.
		if (skipAdCheck) 
		{
			skipAdCheck = false;
		} 
		else 
		{
			FeedItem item = data.get(nextPlayingIndex);
			Channel origChannel = AmsApplication.getApplication().getSharingService().getOriginalChannel(item);
			if (!after_ad && origChannel != null && PlayerActivity.selectedDevice != null) 
			{
				logger.info("preloading ads start");
				AdManager.preLoadAds(origChannel.getChannelId(), PlayerActivity.selectedDevice.getAmsDeviceId(), ((FeedItem)item).getId());
				logger.info("preloading ads end");
			}
		}
		logger.info("prepareNext end");
	}


	/**
	 * Plays the next resolved item from the list of data.
	 * 
	 * @param after_ad Flag indicating if the next item after the current item is playing after an ad.
	 */
	private void playNext(boolean after_ad) {
		logger.info("playNext start");		
		// Report completion of the ad that has just finished playing.
		if (after_ad && RemotePlayer.instance.getCurrentMediaItem() instanceof AdItem) 
		{
			logger.info("firing ad event");
			AdPlayerEvent ape = new AdPlayerEvent("complete", (AdItem) RemotePlayer.instance.getCurrentMediaItem());
			RemotePlayer.instance.fireEvent(ape);
		}
		
		// -1 means the list is exhausted, so the player is torn down.
		if (nextPlayingIndex == -1) {
			logger.info("No more videos. Destroying player.");
			destroyPlayer();
		} else {
			try {
				if (RemotePlayer.instance != null && RemotePlayer.instance.getState() != Player.State.STOPPED) {
					logger.info("Stopping player.");
					RemotePlayer.instance.stop();
				}
			} catch (Exception e) {
				Log.e("RemotePlayer", "error: " + e.getMessage(), e);
				logger.error("Problem stopping player: "+e.getMessage());
			}
			
			currentPlayingIndex = nextPlayingIndex;
			FeedItem nextItem = data.get(currentPlayingIndex);
			Channel originalChan = AmsApplication.getApplication().getSharingService().getOriginalChannel(nextItem);
			// If ads were preloaded for this item, the first ad plays in its place. The index
			// stays on the item, so when the ad finishes, getNextIndex(true) returns this index
			// and the item itself follows.
			if (originalChan != null) {
				AdItem[] preLoadedAds = AdManager.getPreLoadedAds(originalChan.getChannelId(), PlayerActivity.selectedDevice.getAmsDeviceId(), nextItem.getId());
				if (preLoadedAds != null && preLoadedAds.length > 0) {
					nextItem = preLoadedAds[0];
				}
			}
			
			try {
				RemotePlayer.getInstance().play(nextItem, 0, false);
			} catch (Exception e) {
				Log.e("RemotePlayer", e.getMessage(), e);
				logger.error("Problem playing next video: "+e.getMessage());
			}
			logger.info("playNext end");
		}
	}
	
	public FeedItem getCurrentItem() {
		return data.get(currentPlayingIndex);
	}
	
	
	public int getCurrentPlayingIndex() {
		return currentPlayingIndex;
	}
	
	
	public void release() {
		if (nextPlaybackTask != null) {
			nextPlaybackTask.interrupt();
			nextPlaybackTask = null;
		}
	}
	
	
	private void destroyPlayer() 
	{
		try 
		{
			RemotePlayer.instance.stop();
		} 
		catch (RemoteException e) 
		{
			// Ignore me.
		}
		RemotePlayer.instance.clearState();
		RemotePlayer.instance.release();
	}

	
	/**
	 * Gets the index of the next playable video that should be played given the current state of 
	 * the player, i.e. repeat and shuffle mode.
	 * 
	 * @return The index of the video to be played next or -1 if there are no more videos to play.
	 */
	private int getNextIndex(boolean prevAd) 
	{
		// After an ad the same index is returned, so the feed item the ad preceded plays next.
		if (prevAd) 
		{
			return currentPlayingIndex;
		}
		
		// Playback ends at the list's end only when both modes are OFF; any other repeat or
		// shuffle setting keeps going.
		if (PlayerActivity.shuffleMode == PlayerActivity.ShuffleMode.OFF 
				&& PlayerActivity.repeatMode == PlayerActivity.RepeatMode.OFF
				&& currentPlayingIndex == data.size()-1) 
		{
			return -1;
		}
		
		int size = data.size();
		int nextIndex = currentPlayingIndex+1;
		
		if (PlayerActivity.repeatMode == PlayerActivity.RepeatMode.TRACK) {
			nextIndex = currentPlayingIndex;
		} 
		else if (PlayerActivity.shuffleMode == PlayerActivity.ShuffleMode.ON) 
		{
			nextIndex = CommonUtil.nextRandom(currentPlayingIndex, size - 1);
		}
		
		// Wraparound example: with 5 items, current index 4 and a repeat mode other than OFF or
		// TRACK, 5 becomes 0. A negative result becomes the last index.
		if (nextIndex >= size) 
		{
			nextIndex = 0;
		}

		if (nextIndex < 0) 
		{
			nextIndex = size - 1;
		}
		
		return nextIndex;
	}
}
