package com.telmezo.ams.player;

import android.os.RemoteException;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.player.event.ErrorEvent;
import com.telmezo.ams.player.event.PlaybackFinishingEvent;
import com.telmezo.ams.player.event.VolumeChangeEvent;
import com.telmezo.ams.service.DeviceController;
import com.telmezo.ams.service.ISharingService;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.device.PositionInfo;
import com.telmezo.ams.ui.IconedListItem;
import com.telmezo.ams.upnp.av.controller.AdItem;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.upnp.av.controller.GetPositionInfoResponse;
import com.telmezo.ams.util.Duration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Plays on a TV through the sharing service. A ControllerItem (a node of the phone's media
 * server) is sent with playItemById and followed with getPositionInfo; a FeedItem goes through
 * the service's DeviceController. Commands run in order on one worker thread, so no network call
 * is made on the caller's thread. While an item plays, remotePlayUpdaterThread polls the TV once
 * a second and turns what it reports into player events; it outlives the player screen, so other
 * screens can show what is playing.
 */
public class RemotePlayer extends Player {

	private static final String TAG = "IMS:RemotePlayer";

	/** Slide directions for photos, as the media controller takes them. */
	private static final int SLIDE_DEFAULT = 0;

	/** Seconds before the end at which the screen is told that the item is finishing. */
	private static final int FINISHING_TIME = 15;

	/** Polls before giving up on a TV that never leaves STOPPED, or never answers, after a play command. */
	private static final int MAX_START_WAIT = 60;

	/** Worker threads that do not keep the process alive. */
	private static final ThreadFactory DAEMONS = new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "RemotePlayer");
			t.setDaemon(true);
			return t;
		}
	};

	public static RemotePlayer instance;

	public static RemotePlayUpdaterThread remotePlayUpdaterThread;

	/** The last content (not ad) FeedItem sent to a TV; null while a ControllerItem plays. */
	private static volatile FeedItem nonAdFeedItem;

	private volatile String udn;
	private volatile int slideMode = SLIDE_DEFAULT;
	private volatile FeedItem currentFeedItem;
	private volatile int playGeneration;

	private final ExecutorService commands = Executors.newSingleThreadExecutor(DAEMONS);
	private ExecutorService volumeCommands;

	private RemotePlayer() {
	}

	public static synchronized RemotePlayer getInstance() {
		if (instance == null) {
			instance = new RemotePlayer();
		}
		return instance;
	}

	/**
	 * True while something plays (or is paused) on a TV and is being followed.
	 */
	public static boolean isActive() {
		RemotePlayUpdaterThread thread = remotePlayUpdaterThread;
		return thread != null && thread.isAlive();
	}

	/**
	 * Position and duration in seconds of what plays on the TV; zeros when nothing is followed.
	 */
	public static int[] getLastPosition() {
		RemotePlayUpdaterThread thread = remotePlayUpdaterThread;
		if (thread == null) {
			return new int[] { 0, 0 };
		}
		return new int[] { thread.position, thread.duration };
	}

	public static String getNowPlayingTitle() {
		RemotePlayUpdaterThread thread = remotePlayUpdaterThread;
		RemotePlayer player = thread != null ? thread.player : instance;
		String title = null;
		if (player != null) {
			ControllerItem item = player.currentItem;
			FeedItem feedItem = player.currentFeedItem;
			if (item != null) {
				title = item.getTitle();
			} else if (feedItem != null) {
				title = feedItem.getTitle();
			}
		}
		return title != null ? title : "";
	}

	/**
	 * The content item last sent to the TV; while an ad plays it is the item the ad precedes.
	 */
	public static FeedItem getCurrentPlayingNonAdMediaItem() {
		return nonAdFeedItem;
	}

	public void setRemoteDevice(IconedListItem device) {
		udn = device != null ? device.udn : null;
	}

	/**
	 * The slide direction of the next photo: 1 forward, -1 backward. It applies to one play.
	 */
	public void setPhotoSlideMode(int mode) {
		slideMode = mode;
	}

	/**
	 * A screen takes over this player: it is told the current state.
	 */
	public void activate() {
		changeState(getState());
	}

	/**
	 * The screen goes away while the TV goes on playing: events reach nobody, but the TV is still
	 * followed.
	 */
	public void deactivate() {
		deleteObservers();
	}

	public FeedItem getCurrentMediaItem() {
		return currentFeedItem;
	}

	// ///// playing

	@Override
	public void play(final ControllerItem item, int seekPosition) {
		// An item of the catalogue (no node of the media server), or any item on an Apple TV, Roku
		// or Chromecast, goes through the device controller.
		SharingService service = AmsApplication.getApplication().getSharingService();
		if (!(item instanceof AdItem) && service != null) {
			FeedItem feedItem = null;
			if (service.getMediaController().getItem(item.getNodeId()).getNodeId() == null) {
				feedItem = service.getItemById(item.getNodeId());
			} else if (udn != null && SharingService.isPlayedByDeviceController(service.getDeviceByUDN(udn))) {
				feedItem = service.toFeedItem(item);
			}
			if (feedItem != null) {
				play(feedItem, seekPosition, false);
				return;
			}
		}
		stopFollowing();
		currentItem = item;
		currentFeedItem = null;
		nonAdFeedItem = null;
		final int seek = seekPosition < 0 ? takeSavedPosition(item) : seekPosition;
		final int mode = slideMode;
		slideMode = SLIDE_DEFAULT;
		final int generation = ++playGeneration;
		final String rendererUdn = udn;
		changeState(State.PREPARING);
		commands.execute(new Runnable() {
			public void run() {
				String error;
				if (rendererUdn == null) {
					error = "no TV selected";
				} else if (item instanceof AdItem) {
					error = AdManager.playAd((AdItem) item, rendererUdn) ? null : "ad not played";
				} else {
					try {
						ISharingService service = getService();
						error = service.playItemById(rendererUdn, item.getNodeId(), mode);
					} catch (RemoteException e) {
						error = "service not available";
					}
				}
				if (currentItem != item || generation != playGeneration) {
					// another play or a stop came in meanwhile
					return;
				}
				if (error != null) {
					Log.w(TAG, "play failed: " + error);
					failed();
				} else if (item.isPhoto()) {
					changeState(State.PLAYING);
				} else {
					follow(seek, item.getDuration());
				}
			}
		});
	}

	/**
	 * Plays a FeedItem (or a preloaded ad) through the DeviceController; the offset is given to
	 * the TV with the play command.
	 */
	public void play(final FeedItem item, final int seekPosition, final boolean adRequest) {
		stopFollowing();
		currentItem = null;
		currentFeedItem = item;
		if (!(item instanceof com.telmezo.ams.service.data.AdItem)) {
			nonAdFeedItem = item;
		}
		final int generation = ++playGeneration;
		final String rendererUdn = udn;
		changeState(State.PREPARING);
		commands.execute(new Runnable() {
			public void run() {
				boolean ok = false;
				DeviceController controller = getDeviceController();
				if (rendererUdn != null && controller != null) {
					if (item instanceof com.telmezo.ams.service.data.AdItem) {
						ok = controller.playAd((com.telmezo.ams.service.data.AdItem) item, rendererUdn);
					} else {
						ok = controller.getDeviceByUDN(rendererUdn) != null && controller.play(rendererUdn, item,
								seekPosition > 0 ? seekPosition : 0, adRequest) == null;
					}
				}
				if (currentFeedItem != item || generation != playGeneration) {
					return;
				}
				if (!ok) {
					Log.w(TAG, "play failed for " + item.getId());
					failed();
				} else {
					follow(0, item.getDuration());
				}
			}
		});
	}

	private void failed() {
		changeState(State.STOPPED);
		fireEvent(new ErrorEvent());
	}

	private synchronized void follow(int seek, int itemDuration) {
		RemotePlayUpdaterThread thread = new RemotePlayUpdaterThread(this, seek, itemDuration);
		remotePlayUpdaterThread = thread;
		thread.start();
	}

	/**
	 * Stops following the TV; the TV itself is not told.
	 */
	private synchronized void stopFollowing() {
		RemotePlayUpdaterThread thread = remotePlayUpdaterThread;
		if (thread != null && thread.player == this) {
			thread.interrupt();
			remotePlayUpdaterThread = null;
		}
	}

	@Override
	public void pause() {
		if (!isPlaying()) {
			return;
		}
		final String rendererUdn = udn;
		final boolean feed = currentFeedItem != null;
		changeState(State.PAUSED);
		commands.execute(new Runnable() {
			public void run() {
				try {
					if (feed) {
						getDeviceController().pause(rendererUdn);
					} else {
						getService().pause(rendererUdn);
					}
				} catch (Exception e) {
					Log.w(TAG, "pause failed", e);
				}
			}
		});
	}

	@Override
	public void resume() {
		if (!isPaused()) {
			if (getState() == State.STOPPED && currentItem != null) {
				play(currentItem, 0);
			}
			return;
		}
		final String rendererUdn = udn;
		final boolean feed = currentFeedItem != null;
		changeState(State.PLAYING);
		commands.execute(new Runnable() {
			public void run() {
				try {
					if (feed) {
						getDeviceController().resume(rendererUdn);
					} else {
						getService().resume(rendererUdn);
					}
				} catch (Exception e) {
					Log.w(TAG, "resume failed", e);
				}
			}
		});
	}

	/**
	 * Stops the TV and waits a little for the command, so a play that follows is not overtaken.
	 */
	@Override
	public void stop() throws RemoteException {
		boolean ad = isAdPlaying();
		playGeneration++;
		stopFollowing();
		final String rendererUdn = udn;
		final boolean feed = currentFeedItem != null;
		Future<?> done = null;
		if (rendererUdn != null) {
			done = commands.submit(new Runnable() {
				public void run() {
					try {
						if (feed) {
							getDeviceController().stop(rendererUdn);
						} else {
							getService().stop(rendererUdn);
						}
					} catch (Exception e) {
						Log.w(TAG, "stop failed", e);
					}
				}
			});
		}
		if (getState() != State.STOPPED) {
			changeState(State.STOPPED);
		}
		if (ad) {
			adEnded(false);
		}
		if (done != null) {
			try {
				done.get(2, TimeUnit.SECONDS);
			} catch (Exception e) {
				Log.w(TAG, "stop not confirmed", e);
			}
		}
	}

	@Override
	public void seek(final int position) {
		final String rendererUdn = udn;
		final boolean feed = currentFeedItem != null;
		commands.execute(new Runnable() {
			public void run() {
				try {
					if (feed) {
						getDeviceController().seek(rendererUdn, position);
					} else {
						getService().seek(rendererUdn, position);
					}
				} catch (Exception e) {
					Log.w(TAG, "seek failed", e);
				}
			}
		});
	}

	@Override
	public int getCurrentPosition() {
		RemotePlayUpdaterThread thread = remotePlayUpdaterThread;
		return thread != null && thread.player == this ? thread.position : 0;
	}

	@Override
	public int getVideoDuration() {
		RemotePlayUpdaterThread thread = remotePlayUpdaterThread;
		if (thread != null && thread.player == this && thread.duration > 0) {
			return thread.duration;
		}
		if (currentItem != null) {
			return currentItem.getDuration();
		}
		if (currentFeedItem != null) {
			return currentFeedItem.getDuration();
		}
		return 0;
	}

	@Override
	protected boolean isCurrentItemAd() {
		return super.isCurrentItemAd()
				|| currentFeedItem instanceof com.telmezo.ams.service.data.AdItem;
	}

	@Override
	public void release() {
		super.release();
		stopFollowing();
		setStateSilently(State.STOPPED);
	}

	@Override
	public void clearState() {
		super.clearState();
		nonAdFeedItem = null;
	}

	// ///// volume: steps go to the TV one after another

	@Override
	public synchronized void startVolumeControl() {
		if (volumeCommands == null) {
			volumeCommands = Executors.newSingleThreadExecutor(DAEMONS);
		}
	}

	@Override
	public synchronized void stopVolumeControl() {
		if (volumeCommands != null) {
			// steps already asked for still go out
			volumeCommands.shutdown();
			volumeCommands = null;
		}
	}

	@Override
	public void volumeUp(int step) {
		changeVolume(step);
	}

	@Override
	public void volumeDown(int step) {
		changeVolume(-step);
	}

	private synchronized void changeVolume(final int step) {
		final String rendererUdn = udn;
		final boolean feed = currentFeedItem != null;
		ExecutorService executor = volumeCommands != null ? volumeCommands : commands;
		executor.execute(new Runnable() {
			public void run() {
				int volume = -1;
				try {
					if (rendererUdn != null) {
						if (feed) {
							DeviceController controller = getDeviceController();
							int current = controller.getVolume(rendererUdn);
							if (current >= 0) {
								volume = controller.setVolume(rendererUdn, Math.max(0, current + step));
							}
						} else if (step >= 0) {
							volume = getService().volumeUp(rendererUdn, step);
						} else {
							volume = getService().volumeDown(rendererUdn, -step);
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "volume change failed", e);
				}
				fireEvent(new VolumeChangeEvent(volume));
			}
		});
	}

	// ///// the service

	private static ISharingService getService() throws RemoteException {
		ISharingService service = AmsApplication.getApplication().getSharingService();
		if (service == null) {
			throw new RemoteException();
		}
		return service;
	}

	private static DeviceController getDeviceController() {
		SharingService service = AmsApplication.getApplication().getSharingService();
		return service != null ? service.getDeviceController() : null;
	}

	/**
	 * The TV's transport state, position and track duration, or null when it did not answer.
	 */
	private String[] queryPosition(String rendererUdn, boolean feed, int previousPosition) {
		try {
			if (feed) {
				DeviceController controller = getDeviceController();
				PositionInfo info = controller != null ? controller.getPositionInfo(rendererUdn, previousPosition) : null;
				if (info != null) {
					return new String[] { info.getCurrentTransportState(), info.getRelTime(), info.getTrackDuration() };
				}
			} else {
				GetPositionInfoResponse info = getService().getPositionInfo(rendererUdn, previousPosition);
				if (info != null) {
					return new String[] { info.getCurrentTransportState(), info.getRelTime(), info.getTrackDuration() };
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "no position from the TV", e);
		}
		return null;
	}

	/**
	 * Follows one item on the TV once a second until it stops or the thread is interrupted. It
	 * applies the start position once the TV plays, mirrors PLAYING / PAUSED_PLAYBACK / STOPPED
	 * into the player's state (anything else counts as buffering), sends the position, tells
	 * the screen FINISHING_TIME seconds before the end and again when the TV has stopped.
	 */
	public static class RemotePlayUpdaterThread extends Thread {

		private final RemotePlayer player;
		private final String rendererUdn;
		private final boolean feed;
		private final int itemDuration;
		private int seekPosition;

		volatile int position;
		volatile int duration;

		RemotePlayUpdaterThread(RemotePlayer player, int seekPosition, int itemDuration) {
			super("RemotePlayUpdater");
			setDaemon(true);
			this.player = player;
			this.rendererUdn = player.udn;
			this.feed = player.currentFeedItem != null;
			this.seekPosition = seekPosition;
			this.itemDuration = itemDuration;
			this.duration = itemDuration;
		}

		public RemotePlayer getCurrentRemotePlayer() {
			return player;
		}

		@Override
		public void run() {
			boolean started = false;
			boolean finishingSent = false;
			int waited = 0;
			int previousPosition = 0;
			try {
				while (!isInterrupted()) {
					String[] info = player.queryPosition(rendererUdn, feed, previousPosition);
					if (isInterrupted()) {
						return;
					}
					if (info == null) {
						// no answer, as from a TV that is off: a poll without playing
						info = new String[3];
					}
					String status = info[0];
					int pos = Duration.parse(info[1]);
					int dur = itemDuration > 0 ? itemDuration : Duration.parse(info[2]);
					boolean ad = player.isCurrentItemAd();

					if ("PLAYING".equals(status)) {
						started = true;
						if (player.getState() != Player.State.PLAYING) {
							boolean first = player.getState() == Player.State.PREPARING && position == 0;
							player.changeState(Player.State.PLAYING);
							if (first) {
								player.playbackStarted(0, 0, dur);
							}
						}
						if (seekPosition > 0) {
							int seek = seekPosition;
							seekPosition = -1;
							player.seek(seek);
						}
					} else if ("PAUSED_PLAYBACK".equals(status)) {
						started = true;
						if (player.getState() != Player.State.PAUSED) {
							player.changeState(Player.State.PAUSED);
						}
					} else if (status == null || "STOPPED".equals(status)) {
						if (started && status != null) {
							boolean completed = dur > 0 && position > 0 && dur - position <= FINISHING_TIME;
							player.playbackEnded(ad, completed);
							return;
						}
						// the TV has not taken the item up yet, or did not tell its state this time
						if (!started && ++waited > MAX_START_WAIT) {
							player.failed();
							return;
						}
						sleep(1000);
						continue;
					} else if (player.getState() != Player.State.PREPARING) {
						// TRANSITIONING and the like
						player.changeState(Player.State.PREPARING, R.string.lstr_player_buffering_message);
					}

					position = pos;
					duration = dur;
					player.positionChanged(pos, dur);
					if (!finishingSent && pos > 0 && dur > 1 && dur - pos <= FINISHING_TIME
							&& player.getState() == Player.State.PLAYING) {
						finishingSent = true;
						PlaybackFinishingEvent event = new PlaybackFinishingEvent();
						event.setRemainingTime(dur - pos);
						event.setAd(ad);
						player.fireEvent(event);
					}
					previousPosition = pos;
					sleep(1000);
				}
			} catch (InterruptedException e) {
				// stopped following
			}
		}
	}
}
