/*
 * Runs a full-screen media controller over a gallery of items, playing the chosen item either
 * through a local player or through a remote player on a selected renderer. initUI loads the item
 * list from the sharing service, and startPlaying picks the player for the selected device and
 * attaches an EventDispatcher so player events come back to the PlayerEventHandler methods here.
 * It then starts playback through PlayAsyncTask, which may first swap in an ad. State, position
 * and finishing events update the seek bar, play icon and panels on the UI thread, and a finishing
 * event moves to the next item according to the shuffle and repeat modes. The static savedState
 * bundle carries repeat, shuffle, category, index and position across instances; savePlayerState
 * fills it and onResume and startPlaying consume it. finishHim stops or detaches the player,
 * releases the wake lock, unregisters the sharing listener and finishes the activity.
 */
package com.telmezo.ams.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.MainActivity;
import com.telmezo.ams.R;
import com.telmezo.ams.facebook.FacebookUtil;
import com.telmezo.ams.player.Player.State;
import com.telmezo.ams.player.event.ErrorEvent;
import com.telmezo.ams.player.event.EventDispatcher;
import com.telmezo.ams.player.event.ExitEvent;
import com.telmezo.ams.player.event.PlaybackFinishingEvent;
import com.telmezo.ams.player.event.PlaybackPositionEvent;
import com.telmezo.ams.player.event.PlaybackStartingEvent;
import com.telmezo.ams.player.event.PlayerEvent;
import com.telmezo.ams.player.event.PlayerEventHandler;
import com.telmezo.ams.player.event.StateChangeEvent;
import com.telmezo.ams.player.event.VolumeChangeEvent;
import com.telmezo.ams.service.ISharingService;
import com.telmezo.ams.service.ISharingServiceListener;
import com.telmezo.ams.service.ParcelableDevice;
import com.telmezo.ams.ui.DeviceSelectorActivity;
import com.telmezo.ams.ui.IconedListItem;
import com.telmezo.ams.ui.SharingServiceListenerAdapter;
import com.telmezo.ams.ui.VideoItemsGalleryAdapter;
import com.telmezo.ams.ui.view.RenderersAdapter;
import com.telmezo.ams.upnp.av.controller.AdItem;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.util.ShareUtils;
import com.telmezo.ams.util.StringUtil;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for gallery taps and selection, button clicks, seek bar drags,
 * surface lifecycle, volume control and player events, so all of these act on the one
 * currentPlayer field.
 */
public class PlayerActivity extends DeviceSelectorActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
		VolumeControl, SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener,
		PlayerEventHandler {
	/**
	 * These three preference keys record that the intro overlay for music, photos or other media
	 * has been dismissed; showOverlay reads them and onDismissOverlay sets them to true.
	 */
	public static final String IS_OVERLAY_MUSIC_CONSUMED = "IS_OVERLAY_MUSIC_CONSUMED";
	public static final String IS_OVERLAY_PHOTOS_CONSUMED = "IS_OVERLAY_PHOTOS_CONSUMED";
	public static final String IS_OVERLAY_REMOTE_VIDEO_CONSUMED = "IS_OVERLAY_REMOTE_VIDEO_CONSUMED";
	private final static String TAG = "PlayerActivity";
	/**
	 * When a category holds more items than this, getVideoItems fetches it in ranges of this size:
	 * 45 items take three calls, with start/end of 0/20, 20/40 and 40/60.
	 */
	private static final int VIDEOS_CHUNK_SIZE = 20;
	/**
	 * Static, so it outlives one activity instance; savePlayerState writes it, initUI,
	 * getVideoItems and startPlaying read it, and onResume, clearState and a device-picker result
	 * reset it to null.
	 */
	private static Bundle savedState = null;
	/**
	 * In landscape local playback, a position event arriving more than 3000 ms after
	 * lastActionTime hides the panels; a tap at 10000 ms and an event at 13500 ms gives 3500, so
	 * they hide.
	 */
	private static final long USER_IDLE_INTERVAL = 3000;//milliseconds
	private UIHelper uiHelper;
	private Player currentPlayer;
	/**
	 * Gallery index of the item the player is working on; it can differ from the gallery selection
	 * while the user browses, and many UI updates only run when the two match.
	 */
	private int currentPlayingIndex;
	private Gallery gallery; // the horizontal list of videos
	private String categoryName;

	/**
	 * Read and replaced from event callbacks as well as the UI thread; showProgress and
	 * hideProgress are synchronized around it.
	 */
	private volatile ProgressDialog progressDialog;
	private AlertDialog errorDialog;
	private Toast toast;

	private PowerManager.WakeLock wakeLock;

	/**
	 * Elapsed-realtime stamp of the last user action; 0 means the panels were just cleared, which
	 * stops the idle check in onPlaybackPositionEvent until the next action sets it again.
	 */
	long lastActionTime = 0;
	/**
	 * True from the moment the user grabs the seek bar until the background seek returns, so
	 * position events do not move the thumb while it is being dragged.
	 */
	private volatile boolean isSeeking = false;

	// /// UI references
	private SeekBar timeline;
	private ImageView playIcon;
	private Dialog overlayDialog;

	/**
	 * Holds the last handled state event so an equal event repeated by the player is ignored.
	 */
	private StateChangeEvent lastStateChangeEvent;
	/**
	 * Background thread that waits for the remote player to reach the end of the item before
	 * calling playNext; replaced or interrupted by later finishing events and by finishHim.
	 */
	private Thread nextPlaybackTask;

	enum ShuffleMode {
		OFF, ON
	}

	enum RepeatMode {
		OFF, ALL, TRACK
	}

	private ShuffleMode shuffleMode = ShuffleMode.OFF;
	private RepeatMode repeatMode = RepeatMode.OFF;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and before initUI calls setContentView, so the
		// window is built without a title bar and full screen.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);

		// initUI must run first because the code below and onResume use gallery, timeline and
		// uiHelper, which it creates.
		initUI();

		// Make sure that the screen does not go into standby mode
		PowerManager pm = (PowerManager) AmsApplication.getContext()
				.getSystemService(Context.POWER_SERVICE);
		// A screen-dim wake lock keeps the display on during playback; onPause releases it,
		// onResume takes it again, and finishHim releases it and drops the reference.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		wakeLock.acquire();

		ISharingService sharingService = AmsApplication.getApplication()
				.getSharingService();
		if (sharingService != null) {
			try {
				// The listener closes this screen when the current media server disappears; a
				// failed registration is ignored and the player still runs.
				sharingService.registerSharingListener(listener);
			} catch (RemoteException e) {
			}
		}
		FlurryAgent.onPageView();

		initAds(getResources().getConfiguration().orientation);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Takes back the wake lock released by onPause; after finishHim the field is null and
		// nothing is taken.
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		// Restores modes and category saved by an earlier instance; the bundle is cleared at the
		// end of this method so these values are applied once.
		if (savedState != null) {
			shuffleMode = (ShuffleMode) savedState.getSerializable("shuffle");
			repeatMode = (RepeatMode) savedState.getSerializable("repeat");
			categoryName = savedState.getString("categoryName");
		}
		// Brings the gallery back to the item being played if the selection drifted away from it.
		if (currentPlayingIndex != gallery.getSelectedItemPosition()) {
			gallery.setSelection(currentPlayingIndex);
		}
		// The myPhone extra forces the device with id -4, which getPlayer maps to LocalPlayer.
		if (getIntent().getBooleanExtra("com.telmezo.ams.myPhone", false)) {
			selectedDevice = deviceSelector
					.getDeviceById(-4);
			selectedDevice.isSelected = true;
		}
		ControllerItem item = getItem();
		// Because && binds tighter than ||, this reads as: no device, or device -4 with an M3U8 or
		// photo item; in that case the device panel is shown instead of playing. A resume request
		// or an active remote player reattaches to the running remote player without restarting
		// it; otherwise playback starts from scratch.
		if (selectedDevice == null
				|| selectedDevice != null
				&& selectedDevice.id == -4
				&& item != null
				&& (item.isM3U8() || item.isPhoto())) {
			toggleDevicePanel(false);
		} else if (getIntent().getBooleanExtra(
				"com.telmezo.ams.resumeController", false)
				|| RemotePlayer.isActive()) {
			currentPlayer = RemotePlayer.remotePlayUpdaterThread
					.getCurrentRemotePlayer();
			// A fresh EventDispatcher routes the remote player's events to this instance.
			currentPlayer.addObserver(new EventDispatcher(this));
			((RemotePlayer) currentPlayer).activate();
			// The timeline stays disabled while an ad is playing, matching
			// onPlaybackStartingEvent.
			if (!currentPlayer.isAdPlaying()) {
				timeline.setEnabled(true);
			}
		} else {
			startPlaying();
		}
		// startPlaying has already read vid_pos by now, so clearing here stops later restarts from
		// seeking to a stale position.
		if (savedState != null) {
			savedState.clear();
			savedState = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// On every pause the state is saved and a local player is stopped and released, while a
		// remote player keeps running and is released only when the activity is finishing.
		if (currentPlayer != null) {
			savePlayerState();
			if (currentPlayer instanceof LocalPlayer) {
				currentPlayer.saveState();
			}
		}
		// currentPlayer is nulled here for a local player, so the finishing branch below only ever
		// sees a remote player.
		if (currentPlayer instanceof LocalPlayer) {
			try {
				currentPlayer.stop();
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
			currentPlayer.release();
			currentPlayer = null;
		}
		hideProgress();
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (isFinishing()) {
			ISharingService sharingService = AmsApplication.getApplication()
					.getSharingService();
			if (sharingService != null) {
				try {
					sharingService.unregisterSharingListener(listener);
				} catch (RemoteException e) {
				}
			}
			if (currentPlayer instanceof RemotePlayer) {
				currentPlayer.release();
				currentPlayer = null;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10100 is the request code checkSpecialPlayer passes to handleMyPhone; whatever it
		// returns, the activity exits without saving state.
		if (requestCode == 10100) {
			finishHim(true, false);
		} else if (requestCode == 1001
				&& resultCode == Activity.RESULT_OK
				&& data.hasExtra("com.telmezo.ams.deviceUDN")) {
			// After a device picker returns a UDN, saved state is dropped so the new device starts
			// fresh, and the matching row in the renderer list is clicked programmatically so the
			// normal selection path runs.
			savedState = null;
			ListView lv = (ListView) findViewById(R.id.renderers);
			String udn = data
					.getStringExtra("com.telmezo.ams.deviceUDN");
			RenderersAdapter ra = (RenderersAdapter) lv.getAdapter();
			for (int i = 0; i < ra.getCount(); i++) {
				IconedListItem ili = (IconedListItem) ra.getItem(i);
				if (udn.equals(ili.udn)) {
					lv.performItemClick(null, i, 0);
					return;
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key stamps lastActionTime, which resets the panel idle timer. Volume keys are left
		// unconsumed for the local player so the system handles them, and move the remote volume
		// one step otherwise.
		boolean consumed = true;
		lastActionTime = SystemClock.elapsedRealtime();
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (currentPlayer instanceof LocalPlayer) {
				consumed = false;
			} else {
				volumeUp(1);
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (currentPlayer instanceof LocalPlayer) {
				consumed = false;
			} else {
				volumeDown(1);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			Configuration config = getResources().getConfiguration();
			// Back in landscape while local playback runs with panels showing only hides the
			// panels. Otherwise it exits, saving state when a remote player is playing: finishHim
			// then deactivates rather than stops it, so remote playback continues.
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
					&& findViewById(R.id.top_panel) != null
					&& currentPlayer instanceof LocalPlayer
					&& findViewById(R.id.top_panel).getVisibility() == View.VISIBLE
					&& currentPlayer.isPlaying()) {
				clearPanels();
			}
			else {
				finishHim(true, currentPlayer != null
						&& currentPlayer instanceof RemotePlayer
						&& currentPlayer.isPlaying());
			}
		} else {
			consumed = false;
		}
		return consumed;
	}

	@Override
	protected void deviceSelected(IconedListItem li) {
		// Choosing another device restarts playback of the selected item on it.
		startPlaying();
	}

	@Override
	protected ControllerItem getItem() {
		// Returns the gallery's selected item, which is not always the one at currentPlayingIndex.
		ControllerItem item = ((ControllerItem) gallery.getSelectedItem());
		return item;
	}

	/**
	 * Drops saved state and stops the static remote updater thread so the next player screen
	 * starts without resuming anything.
	 */
	public static void clearState() {
		savedState = null;
		if (RemotePlayer.remotePlayUpdaterThread != null) {
			RemotePlayer.remotePlayUpdaterThread.interrupt();
			RemotePlayer.remotePlayUpdaterThread = null;
		}
	}

	// /// Event handlers

	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// A tap on the item already at currentPlayingIndex toggles pause and resume, or replays it
		// from 0 when stopped. A tap on another item stops a local player, updates the title,
		// buttons and seek bar, and plays it through PlayAsyncTask. On failure the play icon is
		// shown again for non-photo items.
		super.onItemClick(adapterView, view, position, id);
		if (adapterView.getId() == R.id.thumbNailImage && currentPlayer != null) {
			ControllerItem item = getItem(position);
			try {
				if (currentPlayingIndex == position) {
					if (currentPlayer.isPlaying()) {
						currentPlayer.pause();
					} else if (currentPlayer.isPaused()) {
						currentPlayer.resume();
					} else {
						currentPlayer.play(item, 0);
					}
				} else {
					if (currentPlayer instanceof LocalPlayer) {
						currentPlayer.stop();
					}
					currentPlayingIndex = position;
					updateVideoTitle(currentPlayingIndex);
					updateNavBarButtons(currentPlayingIndex);
					updateSeekBar(0, item.getDuration());
					new PlayAsyncTask(item, 0).execute();
				}
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
				if (! item.isPhoto()) {
					playIcon.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Looks for an ad off the UI thread, then calls play on the UI thread in onPostExecute.
	 */
	class PlayAsyncTask extends AsyncTask<Void, Void, Void> {
		private ControllerItem item;
		private int seekPosition;
		
		public PlayAsyncTask(ControllerItem item, int seekPosition) {
			this.item = item;
			this.seekPosition = seekPosition;
			// The constructor runs on the calling thread, so the seek bar is reset there before
			// the background work begins.
			updateSeekBar(seekPosition, item.getDuration());
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (item.getChannel() != null) {
				int channelId = item.getChannel().getChannelId();
				// For a channel that needs an ad check, the first ad returned for the selected
				// item's channel replaces the item, carries the original channel id and plays from
				// 0; with no ads the item plays as given.
				if (AdManager.isCheckForAds(channelId)) {
					if (getItem().getChannel() != null) {
						AdItem[] ads = AdManager.getAds(getItem().getChannel()
								.getChannelId());
						if (ads != null && ads.length != 0) {
							item = ads[0];
							((AdItem) item).setChannelId(channelId);
							seekPosition = 0;
						} 
					}
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread; play failures are only logged.
		 */
		protected void onPostExecute(Void result) {
			try {
				currentPlayer.play(item, seekPosition);
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parentAdapter, View view,
			int index, long id) {
		// Each selection change refreshes title, buttons and seek bar for the selected index, even
		// when it is not the playing item.
		updateVideoTitle(index);
		updateNavBarButtons(index);
		updateSeekBar(index);
		ControllerItem item = getItem(index);
		// Only photos start on selection, so swiping through photos acts as a slideshow; other
		// media waits for a tap.
		if (item != null && item.isPhoto() && currentPlayingIndex != index) {
			try {
				currentPlayer.stop();
                if (currentPlayer instanceof RemotePlayer) {
                    // Forward or same-index moves give direction 1 and backward moves -1; going
                    // from index 3 to 5 gives 1.
                    int slideDirection = (index >= currentPlayingIndex) ? 1 : -1;
                    ((RemotePlayer)currentPlayer).setPhotoSlideMode(slideDirection);
                }
                currentPlayingIndex = index;
                gallery.setSelection(currentPlayingIndex);
				currentPlayer.play(item , 0);
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}

		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.pc_close:
		case R.id.pc_repeat:
		case R.id.pc_shuffle:
		case R.id.pc_share:
		case R.id.video_details_player:
			// The first switch only stamps activity time for these buttons; the second one
			// performs the action.
			lastActionTime = SystemClock.elapsedRealtime();
			break;
		}
		switch (view.getId()) {
		case R.id.pc_close:
			// Close behaves like back: state is saved, and remote playback is left running when it
			// is currently playing.
			finishHim(true, currentPlayer != null
					&& currentPlayer instanceof RemotePlayer
					&& currentPlayer.isPlaying());
			break;
		case R.id.pc_repeat:
			toggleRepeat();
			break;
		case R.id.pc_share:
			ShareUtils.openShareDialog(this, getItem());
			break;
		case R.id.pc_shuffle:
			toggleShuffle();
			break;
		case R.id.video_details_player:
			toggleDevicePanel(false);
			break;
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Fires for user drags and for setProgress calls from updateSeekBar; it refreshes the time
		// labels from the new progress.
		if (currentPlayer != null) {
			int duration = currentPlayer.getVideoDuration();
			updateSeekBar(progress, duration);
			// Past half the duration of a non-ad item with channel code "yt", the item's original
			// URL is published through FacebookUtil once per URL, tracked in
			// ShareUtils.sharedUrls. With duration 200 the threshold is 100, so progress 101
			// publishes with 99 remaining.
			if (duration > 0 && ! currentPlayer.isAdPlaying() 
					&& progress > (duration/2)) {
				ControllerItem item = getItem(currentPlayingIndex);
				if (item != null && item.getChannel() != null
						&& item.getChannel().getCode().equals("yt")) {
					String ytId = item.getOriginalUrl();
					if (! ShareUtils.sharedUrls.contains(ytId)) {
						if (FacebookUtil.publishOnTimeline(ytId, duration - progress)) {
							ShareUtils.sharedUrls.add(ytId);
							showToast("Video is shared on your Facebook timeline");
						}
					}
				}
			}
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops position events from moving the thumb while the user drags it.
		isSeeking = true;
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// The seek runs on a new thread using the thumb position at release; failures are ignored
		// and isSeeking is cleared either way so position updates resume.
		final int seekPosition = timeline.getProgress();
		new Thread(new Runnable() {
			public void run() {
                try {
					currentPlayer.seek(seekPosition);
                } catch (Exception e) {
                }
                isSeeking = false;
			}
		}).start();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Portrait always shows the panels, since auto-hide only applies in landscape; a local
		// player then refits the video to the new layout.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			showPanels();
		}

		if (currentPlayer instanceof LocalPlayer) {
			uiHelper.updateSize(((LocalPlayer) currentPlayer).getVideoWidth(),
					((LocalPlayer) currentPlayer).getVideoHeight());
		}
	}

	// ///VolumeControl

	public void startVolumeControl() {
		if (currentPlayer != null) {
			currentPlayer.startVolumeControl();
		}
	}

	public void volumeUp(int volumeByDistance) {
		if (currentPlayer != null) {
			currentPlayer.volumeUp(volumeByDistance);
		}
	}

	public void volumeDown(int volumeByDistance) {
		if (currentPlayer != null) {
			currentPlayer.volumeDown(volumeByDistance);
		}
	}

	public void stopVolumeControl() {
		if (currentPlayer != null) {
			currentPlayer.stopVolumeControl();
		}
	}

	// /SurfaceHolder.Callback

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (currentPlayer != null && currentPlayer instanceof LocalPlayer) {
			((LocalPlayer) currentPlayer).surfaceChanged(holder, format, w, h);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (currentPlayer != null && currentPlayer instanceof LocalPlayer) {
			((LocalPlayer) currentPlayer).surfaceCreated(holder);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (currentPlayer != null && currentPlayer instanceof LocalPlayer) {
			((LocalPlayer) currentPlayer).surfaceDestroyed(holder);
		}
	}

	// /PlayerEventHandler
	public void onErrorEvent(PlayerEvent e) {
		ErrorEvent event = (ErrorEvent) e;
		String msg;
		// A message id of 0 means the event carries no text, so a generic error message is used.
		if (event.getMessageResId() != 0) {
			msg = getString(event.getMessageResId());
		} else {
			msg = getString(R.string.lstr_player_error_message);
		}
		final String s = msg;
		// Events can arrive off the UI thread, so the dialog is posted; acknowledging it exits the
		// player.
		runOnUiThread(new Runnable() {
			public void run() {
				showAlert(s);
			}
		});
	}

	public void onStateChangeEvent(PlayerEvent e) {
		final StateChangeEvent event = (StateChangeEvent) e;
		// An event equal to the last handled one is dropped, so repeated reports of one state do
		// not re-show dialogs or icons.
		if (lastStateChangeEvent == null || ! lastStateChangeEvent.equals(event)) {
			State state = event.getState();
			switch (state) {
			// Stopped: hide any progress dialog, show the play icon for non-photo items and reset
			// and disable the seek bar.
			case STOPPED:
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgress();
						ControllerItem item = (ControllerItem) gallery.getAdapter().getItem(currentPlayingIndex);
						if (item != null && ! item.isPhoto()) {
							playIcon.setVisibility(View.VISIBLE);
						}
						disableSeekBar();
					}
				});
				break;
			case PREPARING:
				runOnUiThread(new Runnable() {
					public void run() {
						// Ads are hidden before local playback starts; the waiting text comes from
						// the event when it has a message id, otherwise "%1" in the default text
						// is replaced with the selected device's name.
						if (currentPlayer instanceof LocalPlayer) {
							uiHelper.displayAdsOnScreen(false);
						}
						String msg;
						if (event.getMessageResId() != 0) {
							msg = getString(event.getMessageResId());
						} else {
							msg = StringUtil.getString(
									R.string.lstr_player_waiting_message)
									.replace("%1",
											selectedDevice.text);
						}
						showProgress(msg);
					}
				});
				break;
			case PLAYING:
				runOnUiThread(new Runnable() {
					public void run() {
						// The play icon is hidden only when the playing item is also the selected
						// one.
						hideProgress();
						if (currentPlayingIndex == gallery
								.getSelectedItemPosition()) {
								playIcon.setVisibility(View.GONE);
						}
					}
				});
				break;
			case PAUSED:
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgress();
						// A pause in landscape brings hidden panels back so the user can reach the
						// controls.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && 
								findViewById(R.id.top_panel).getVisibility() == View.GONE) {
							showPanels();
						}
						ControllerItem item = (ControllerItem) gallery.getAdapter().getItem(currentPlayingIndex);
						if (item != null && ! item.isPhoto()) {
							playIcon.setVisibility(View.VISIBLE);
						}
					}
				});
				break;
			}
			lastStateChangeEvent = event;
		}
	}

	public void onPlaybackPositionEvent(PlayerEvent e) {
		// Events are ignored while the user drags the seek bar.
		if (! isSeeking) {
			final PlaybackPositionEvent event = (PlaybackPositionEvent) e;
			final int position = event.getPosition();
			final int duration = event.getDuration();
			runOnUiThread(new Runnable() {
				public void run() {
					// Auto-hide needs local playback in landscape, a nonzero lastActionTime more
					// than 3000 ms old, a hidden renderer panel and no drag in progress.
					if (currentPlayer instanceof LocalPlayer &&
							getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
							lastActionTime > 0 && (SystemClock.elapsedRealtime() - lastActionTime) > USER_IDLE_INTERVAL &&
							findViewById(R.id.vd_renderers).getVisibility() == View.GONE && !isSeeking) {
						uiHelper.displayAdsOnScreen(false);
						clearPanels();
					}
					// During an ad the title shows the ad label with seconds left, duration minus
					// position, such as 30 - 12 giving 18.
					if (event.isAd()) {
						TextView tv = (TextView) findViewById(R.id.thumbNailTitle);
						tv.setText(getString(R.string.lstr_ad_title) + " "
								+ String.valueOf(duration - position));
					}
					// Only the playing item's seek bar follows playback; while another item is
					// selected its bar keeps that item's static values.
					if (currentPlayingIndex == gallery
							.getSelectedItemPosition()) {
						updateSeekBar(position, duration);
					}
				}
			});
		}
	}

	public void onPlaybackFinishingEvent(PlayerEvent event) {
		final PlaybackFinishingEvent finishedEvent = (PlaybackFinishingEvent) event; 
		// A local player has truly finished, so the next item is started at once on the UI thread.
		if (currentPlayer instanceof LocalPlayer) {
			runOnUiThread(new Runnable() {
				public void run() {
					playNext(finishedEvent.isAd());
				}
			});
		}
		else if (currentPlayer instanceof RemotePlayer) {
			// For a remote player this event can come before the real end. A remaining time of 0
			// with a live waiter keeps that waiter; otherwise it is interrupted, which ends its
			// sleep with an exception so it returns without calling playNext, and a new waiter
			// takes over.
			if (nextPlaybackTask != null) {
				if (finishedEvent.getRemainingTime() == 0 && nextPlaybackTask.isAlive()) {
					return;
				}
				try {
					nextPlaybackTask.interrupt();
				} catch (Exception e) {
					nextPlaybackTask = null;
					return;
				}
			}
			// Waits until the remote playback ends, then moves to the next item
			nextPlaybackTask = new Thread(new Runnable() {
				public void run() {
					while (currentPlayer != null && (currentPlayer.getState() != State.STOPPED)) {
						try {
							// Duration minus position is multiplied by 1000 for sleep; 240 and 230
							// give 10000 ms, while 40 left gives 40000, capped to 15000 so the
							// loop re-checks state every 15 s at most.
							int timeLeft = (currentPlayer.getVideoDuration() - currentPlayer.getCurrentPosition()) * 1000;
							if (timeLeft <= 0) {
								break;
							}
							Thread.sleep((timeLeft < 15000) ? timeLeft : 15000);
						} catch (Exception e) {
							return;
						}
						// While the remote player is paused the wait polls every second, so paused
						// time does not count toward the end.
						while(currentPlayer != null && currentPlayer.isPaused()) {
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
								return;
							}
						}
					}
					// Reached after the player stops, time runs out or the player goes away; an
					// interrupt returns earlier and skips this.
					runOnUiThread(new Runnable() {
						public void run() {
							playNext(finishedEvent.isAd());
						}
					});
				}
			});
			nextPlaybackTask.start();
		}
	}

	public void onPlaybackStartingEvent(PlayerEvent event) {
		final PlaybackStartingEvent playbackEvent = (PlaybackStartingEvent) event;
		runOnUiThread(new Runnable() {
			public void run() {
				// For local playback the surface is resized to the video and the idle timer
				// restarts, so panels stay up for at least 3 s after start.
				if (currentPlayer instanceof LocalPlayer) {
					uiHelper.updateSize(playbackEvent.getVideoWidth(),
							playbackEvent.getVideoHeight());
					lastActionTime = SystemClock.elapsedRealtime();
				}
				// Seeking, the details button and sharing are disabled for the length of an ad.
				timeline.setEnabled(!playbackEvent.isAd());
				findViewById(R.id.video_details_player).setEnabled(
						!playbackEvent.isAd());
				findViewById(R.id.pc_share).setEnabled(
						!playbackEvent.isAd());
			}
		});
	}

	public void onExitEvent(PlayerEvent e) {
		ExitEvent event = (ExitEvent) e;
		boolean savePlayerState = event.isSavePlayerState();
		boolean stopRemotePlayer = event.isStopRemotePlayer();
		// The event's stop flag maps to stopController and its save flag to saveState.
		finishHim(stopRemotePlayer, savePlayerState);
	}

    @Override
    public void onVolumeChangeEvent(final PlayerEvent event) {
        runOnUiThread(new Runnable() {
            public void run() {
                int volume = ((VolumeChangeEvent)event).getVolume();
                Log.w("VOLUME", "[onVolumeChangeEvent] volume = " + volume);
                String msg;
                // A volume of -1 reports that the renderer's volume is not available.
                if (volume == -1) {
                    msg = getString(R.string.lstr_player_rc_volume_na_message);
                }
                else {
                    msg = getString(R.string.lstr_player_rc_volume_title) + " " + volume;
                }
                showToast(msg);
            }
        });
    }

	private Player getPlayer(IconedListItem item) {
		// No device gives null; id -4 gives LocalPlayer.getInstance() and every other id gives
		// RemotePlayer.getInstance().
		return item == null ? null
				: item.id == -4 ? LocalPlayer.getInstance()
						: RemotePlayer.getInstance();
	}

	// /// UI activities

	synchronized void showProgress(String message) {
		// Any earlier dialog is dismissed first so at most one is on screen, and none is shown
		// once the activity is finishing.
		hideProgress();
		if (!isFinishing()) {
			progressDialog = ProgressDialog.show(this, "", message, true, true);
		}
	}

	synchronized void hideProgress() {
		// The reference is dropped only after a successful dismiss; a dialog that is not showing
		// is left in place.
		if (progressDialog != null && progressDialog.isShowing()
				&& !isFinishing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	void showAlert(String msg) {
		// A visible alert is replaced, and the new one is not cancelable, so OK, which exits the
		// player, is the only way to close it.
		if (errorDialog != null && errorDialog.isShowing()) {
			hideAlert();
		}

		errorDialog = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(
						getString(R.string.lstr_button_ok_title),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finishHim(true, false);
							}
						}).setCancelable(false).show();
	}

	void hideAlert() {
		if (errorDialog != null && errorDialog.isShowing()) {
			try {
				errorDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	void showToast(String toastMessage) {
		if (toastMessage != null) {
			// One Toast is reused so quick messages replace its text instead of queuing behind
			// each other.
			if (toast != null) {
				toast.setText(toastMessage);
			} else {
				toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
			}
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	void onSurfaceClicked() {
		if (currentPlayer != null) {
			lastActionTime = SystemClock.elapsedRealtime();
			try {
				if (currentPlayer.isPlaying()) {
					// While playing in landscape with panels hidden, the first tap only reveals
					// the panels and a second tap pauses; when not playing, a tap resumes.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
						findViewById(R.id.top_panel).getVisibility() == View.GONE) {
						showPanels();
					}
					else {
						currentPlayer.pause();
					}
				} else {
					currentPlayer.resume();
				}
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
		}
	}

	void onSurfaceFlinged() {
		// A fling on the surface pauses local playback, hides the local surface and shows ads in
		// its place.
		if (currentPlayer instanceof LocalPlayer) {
			lastActionTime = SystemClock.elapsedRealtime();
			if (currentPlayer.isPlaying()) {
				try {
					currentPlayer.pause();
				} catch (Exception e) {
					Log.w(TAG, "error: " + e.getMessage(), e);
				}
			}
			uiHelper.showMyPhonePlayerSurface(false);
			uiHelper.displayAdsOnScreen(true);
		}
	}

	/**
	 * Package-private queries let other classes in this package read the player's position in the
	 * list and whether it is paused or showing an ad.
	 */
	boolean isCurrentlyPausedPosition(int index) {
		return currentPlayingIndex == index && currentPlayer != null
				&& currentPlayer.isPaused();
	}

	boolean isAdPlaying() {
		return currentPlayer != null && currentPlayer.isAdPlaying();
	}

	int getCurrentPlayingIndex() {
		return currentPlayingIndex;
	}

	void updateVideoTitle(int index) {
		ControllerItem item = getItem(index);
		if (item != null) {
			TextView tv = (TextView) findViewById(R.id.thumbNailTitle);
			// The title comes from the item at the given index, not from the selected item.
			String title = getItem(index).getTitle();
			tv.setText(title);
		}
	}

	void updateNavBarButtons(int index) {
		// Visibilities are worked out first and applied at the end to whichever views this layout
		// has. Xlarge layouts hide the holders with INVISIBLE, keeping their space; other layouts
		// hide the buttons with GONE.
		ControllerItem item = getItem(index);
		int shareHolderVisibility = View.VISIBLE;
		int repeatHolderVisibility = View.VISIBLE;
		int shuffleHolderVisibility = View.VISIBLE;
		int shareButtonVisibility = View.VISIBLE;
		int repeatButtonVisibility = View.VISIBLE;
		int shuffleButtonVisibility = View.VISIBLE;
		if (item != null) {
			boolean isYouTube = item.getChannel() != null && "yt".equals(item.getChannel().getCode());
			// A shared URI, a photo or a "yt" item hides repeat and shuffle, and hides share
			// unless it is only the "yt" case.
			if (MainActivity.sharedUri != null || item.isPhoto() || isYouTube) {
				if (AmsApplication.isXLarge()) {
					if (MainActivity.sharedUri != null || item.isPhoto()) {
						shareHolderVisibility = View.INVISIBLE;
					}
					repeatHolderVisibility = View.INVISIBLE;
					shuffleHolderVisibility = View.INVISIBLE;
				}
				else {
					if (MainActivity.sharedUri != null || item.isPhoto()) {
						shareButtonVisibility = View.GONE;
					}
					repeatButtonVisibility = View.GONE;
					shuffleButtonVisibility = View.GONE;
				}
			}
			// Later rules override earlier ones: Facebook permission without a shared URI shows
			// share, else hides it, and source type 1 hides it last. A "yt" item allowed for
			// sharing on a normal screen ends with repeat and shuffle gone and share visible.
			if (item.isAllowedForFacebookSharing() && MainActivity.sharedUri == null) {
				if (AmsApplication.isXLarge()) {
					shareHolderVisibility = View.VISIBLE;
				}
				else {
					shareButtonVisibility = View.VISIBLE;
				}
			}
			else {
				if (AmsApplication.isXLarge()) {
					shareHolderVisibility = View.INVISIBLE;
				}
				else {
					shareButtonVisibility = View.GONE;
				}
			}
			if (item.getSourceType() == 1) {
				if (AmsApplication.isXLarge()) {
					shareHolderVisibility = View.INVISIBLE;
				}
				else {
					shareButtonVisibility = View.GONE;
				}
			}
		}
		if (findViewById(R.id.pc_share_holder) != null) {
			findViewById(R.id.pc_share_holder).setVisibility(shareHolderVisibility);
		}
		if (findViewById(R.id.pc_repeat_holder) != null) {
			findViewById(R.id.pc_repeat_holder).setVisibility(repeatHolderVisibility);
		}
		if (findViewById(R.id.pc_shuffle_holder) != null) {
			findViewById(R.id.pc_shuffle_holder).setVisibility(shuffleHolderVisibility);
		}
		if (findViewById(R.id.pc_share) != null) {
			findViewById(R.id.pc_share).setVisibility(shareButtonVisibility);
		}
		if (findViewById(R.id.pc_repeat) != null) {
			findViewById(R.id.pc_repeat).setVisibility(repeatButtonVisibility);
		}
		if (findViewById(R.id.pc_shuffle) != null) {
			findViewById(R.id.pc_shuffle).setVisibility(shuffleButtonVisibility);
		}
	}

	private List<ControllerItem> getVideoItems() {
		// Returns an empty list when the sharing service is absent, which makes startPlaying show
		// an error and exit; a RemoteException returns whatever was collected so far.
		List<ControllerItem> items = new ArrayList<ControllerItem>();
		try {
			if (AmsApplication.getApplication().getSharingService() != null) {
				if (getIntent().getBooleanExtra(
						"com.telmezo.ams.singleItem", false)) {
					items.add(AmsApplication
							.getApplication()
							.getSharingService()
							.getItem(
									getIntent()
											.getStringExtra(
													"com.telmezo.ams.itemId")));
				} else {
					// The category comes from the intent, or from saved state when the intent has
					// none.
					categoryName = getIntent().getStringExtra(
							"com.telmezo.ams.containerId");
					if (categoryName == null && savedState != null) {
						categoryName = savedState.getString("categoryName");
					}
					int count = AmsApplication.getApplication()
							.getSharingService()
							.getItemsCountById(categoryName);
					if (count > VIDEOS_CHUNK_SIZE) {
						int start = 0, end = VIDEOS_CHUNK_SIZE;
						// The loop runs while start is below count, adding all items of each
						// range; with 45 items it stops after start reaches 60.
						while (start < count) {
							ControllerItem[] res = AmsApplication
									.getApplication()
									.getSharingService()
									.getItemsByIdInRange(categoryName, true,
											start, end);
							for (ControllerItem item : res) {
								items.add(item);
							}
							start += VIDEOS_CHUNK_SIZE;
							end += VIDEOS_CHUNK_SIZE;
						}
					} else {
						ControllerItem[] res = AmsApplication.getApplication()
								.getSharingService()
								.getItemsById(categoryName, true);
						for (ControllerItem item : res) {
							items.add(item);
						}
					}
				}
			}
		} catch (RemoteException ex) {
			Log.e(TAG, "error: " + ex.getMessage(), ex);
		}
		return items;
	}

	private ControllerItem getItem(int position) {
		ListAdapter adapter = (ListAdapter) gallery.getAdapter();
		// Returns null when there is no adapter or the position is at or beyond the item count.
		return adapter != null && adapter.getCount() > position ? (ControllerItem) adapter
				.getItem(position) : null;
	}

	private void initUI() {
		// The layout is inflated first because every lookup below depends on it.
		setContentView(R.layout.player_controller_layout);
		uiHelper = new UIHelper(this);
        // The player device selector is used unless this runs as a floating window on an xlarge
        // screen.
        if (! getWindow().isFloating() || !AmsApplication.isXLarge()) {
		    setDeviceSelectorType(DeviceSelectorType.PLAYER_CONTROLLER_SELECTOR);
        }

		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/GOTHIC.TTF");
		if (font != null) {
			((TextView) findViewById(R.id.thumbNailTitle)).setTypeface(font);
			TextView tmpTxtV = (TextView) findViewById(R.id.timeline_start_time);
			if (tmpTxtV != null) {
				tmpTxtV.setTypeface(font);
			}
			tmpTxtV = (TextView) findViewById(R.id.timeline_end_time);
			if (tmpTxtV != null) {
				tmpTxtV.setTypeface(font);
			}
			tmpTxtV = (TextView) findViewById(R.id.choose_screen_title);
			if (tmpTxtV != null) {
				tmpTxtV.setTypeface(font);
			}
		}

		// The starting index comes from the intent, then from saved state, and falls back to 0.
		currentPlayingIndex = getIntent().getIntExtra(
				"com.telmezo.ams.itemPosition", -1);
		if (currentPlayingIndex == -1 && savedState != null) {
			currentPlayingIndex = savedState.getInt("gallerySelectedItem", -1);
		}
		if (currentPlayingIndex == -1) {
			currentPlayingIndex = 0;
		}

		gallery = (Gallery) findViewById(R.id.thumbNailImage);
		gallery.setOnTouchListener(new TouchListener(
				R.id.thumbNailImage, this));

		// The adapter is filled and the starting item selected before the selection listener is
		// attached.
		gallery.setAdapter(new VideoItemsGalleryAdapter(getVideoItems(), this));
		gallery.setOnItemClickListener(this);
		gallery.setSelection(currentPlayingIndex);
		gallery.setOnItemSelectedListener(this);

		findViewById(R.id.video_details_player).setOnClickListener(this);
		findViewById(R.id.pc_close).setOnClickListener(this);
		findViewById(R.id.pc_repeat).setOnClickListener(this);
		findViewById(R.id.pc_share).setOnClickListener(this);
		findViewById(R.id.pc_shuffle).setOnClickListener(this);

		findViewById(R.id.surface1).setOnTouchListener(new TouchListener(
				R.id.surface1, this));

		// The bottom panel consumes every touch so taps on it do not fall through to the views
		// behind.
		findViewById(R.id.bottom_panel).setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						return true;
					}
				});

		timeline = (SeekBar) findViewById(R.id.pc_seek_bar);
		timeline.setOnSeekBarChangeListener(this);
		// The seek bar starts disabled and is enabled when a non-ad playback starts.
		disableSeekBar();

		playIcon = (ImageView) findViewById(R.id.pc_play_pause);
		playIcon.setVisibility(View.GONE);

		SurfaceView mPreview = (SurfaceView) findViewById(R.id.surface1);
		mPreview.setClickable(true);
		SurfaceHolder holder = mPreview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.setSizeFromLayout();

		updateVideoTitle(currentPlayingIndex);
		updateNavBarButtons(currentPlayingIndex);
		
		ControllerItem item = getItem(currentPlayingIndex);
		// Photos have no bottom panel; in landscape on xlarge screens the title block gets a 48 px
		// left margin.
		if (item != null && item.isPhoto()) {
			findViewById(R.id.bottom_panel).setVisibility(View.GONE);
			if (getResources().getConfiguration().orientation == 
					Configuration.ORIENTATION_LANDSCAPE && AmsApplication.isXLarge()) {
			    LinearLayout itemTitleLayout = (LinearLayout) findViewById(R.id.thumbNailTitleLayout);
				if (itemTitleLayout != null) {
                    FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) itemTitleLayout.getLayoutParams();
                    lParams.setMargins(48, 0, 0, 0);
                    itemTitleLayout.setLayoutParams(lParams);
				}
			}
		}
		else {
			findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
		}

	}

	private void initAds(int orientation) {
		// Create an ad.
		Map<String, Object> admobExtras = new HashMap<String, Object>();
		// The ad background colours come from colour resources with their first three characters
		// removed.
		String colorbg = getResources().getString(
				R.color.admob_adview_color_bg).substring(3);
		String colorbgtop = getResources().getString(
				R.color.admob_adview_color_bg_top).substring(3);
		admobExtras.put("color_bg", colorbg);
		admobExtras.put("color_bg_top", colorbgtop);
		AdRequest request = new AdRequest();
		request.setExtras(admobExtras);

		AdView adView = (AdView) findViewById(R.id.ad);
		adView.loadAd(request);
	}

	private void toggleShuffle() {
		String shuffleMessage = null;
		// The mode flips each call; xlarge layouts also swap the button image here, and uiHelper
		// updates its own icon.
		if (shuffleMode == ShuffleMode.OFF) {
			shuffleMode = ShuffleMode.ON;
		} else {
				shuffleMode = ShuffleMode.OFF;
		}
		if (shuffleMode == ShuffleMode.ON) {
			if (AmsApplication.isXLarge()) {
				((ImageView) findViewById(R.id.pc_shuffle))
				.setImageResource(R.drawable.shuffle_active);
			}
			shuffleMessage = getString(R.string.lstr_player_rc_shuffle_on_message);
		} else {
			if (AmsApplication.isXLarge()) {
				((ImageView) findViewById(R.id.pc_shuffle)).
						setImageResource(R.drawable.pc_shuffle_button);
			}
			shuffleMessage = getString(R.string.lstr_player_rc_shuffle_off_message);
		}
		uiHelper.updateShuffleIcon(shuffleMode);
		if (shuffleMessage != null) {
			showToast(shuffleMessage);
		}
	}

	private void toggleRepeat() {
		String repeatMessage = null;
		// Repeat cycles OFF to ALL to TRACK and back to OFF, with a toast for each step.
		switch (repeatMode) {
		case OFF:
			repeatMode = RepeatMode.ALL;
			repeatMessage = getString(R.string.lstr_player_rc_repeat_on_message);
			break;
		case ALL:
			repeatMode = RepeatMode.TRACK;
			repeatMessage = getString(R.string.lstr_player_rc_repeat_current_message);
			break;
		case TRACK:
			repeatMode = RepeatMode.OFF;
			repeatMessage = getString(R.string.lstr_player_rc_repeat_off_message);
			break;
		}
		uiHelper.updateRepeatIcon(repeatMode);
		if (repeatMessage != null) {
			showToast(repeatMessage);
		}
	}

	private boolean showOverlay() {
		boolean isOverlayDisplayed = false;
		// Skipped when resuming a running remote player. Otherwise the overlay image and its
		// preference key are chosen by the media type prefix, audio, image or anything else, and
		// the overlay is shown only if that key is not yet set.
		if (! getIntent().getBooleanExtra(
				"com.telmezo.ams.resumeController", false)) {
			ControllerItem item = getItem();
			if (item != null) {
				final SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(AmsApplication
								.getContext());

				RelativeLayout rl = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.player_controller_overlay, null);
				ImageView overlayImg = (ImageView) rl
						.findViewById(R.id.overlay_body);
				ImageView dismissImg = (ImageView) rl
						.findViewById(R.id.dismiss_image);
				TextView dismissTxt = (TextView) rl
						.findViewById(R.id.dismiss_text);
				// Tapping anywhere on the overlay closes it and starts playback through
				// onDismissOverlay.
				View.OnClickListener listener = new View.OnClickListener() {
					public void onClick(View v) {
						overlayDialog.dismiss();
						onDismissOverlay();
					}
				};
				dismissTxt.setOnClickListener(listener);
				dismissImg.setOnClickListener(listener);
				rl.setOnClickListener(listener);

				boolean show = false;
				if (item.getMediaType().startsWith("audio")) {
					overlayImg.setImageResource(R.drawable.over_music);
					show = !sharedPref.getBoolean(IS_OVERLAY_MUSIC_CONSUMED,
							false);
				} else if (item.getMediaType().startsWith("image")) {
					overlayImg.setImageResource(R.drawable.over_photo);
					show = !sharedPref.getBoolean(IS_OVERLAY_PHOTOS_CONSUMED,
							false);
				} else {
					overlayImg.setImageResource(R.drawable.over_video_remote);
					show = !sharedPref.getBoolean(
							IS_OVERLAY_REMOTE_VIDEO_CONSUMED, false);
				}
				// Returning true tells startPlaying and playNext to hold playback, since the
				// overlay's dismiss path starts it.
				if (show) {
					if (overlayDialog != null) {
						if (overlayDialog.isShowing()) {
							overlayDialog.dismiss();
						}
						overlayDialog = null;
					}
					overlayDialog = new Dialog(PlayerActivity.this,
							R.style.PlayerControllerOverlayStyle);
					overlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					overlayDialog.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					overlayDialog.setContentView(rl);
					// The share hint in the overlay mirrors the share button's current visibility.
					if (overlayDialog.findViewById(R.id.over_share_video) != null) {
						overlayDialog.findViewById(R.id.over_share_video).
							setVisibility(findViewById(R.id.pc_share).getVisibility());
					}
					overlayDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							// Back on release records the overlay as seen and starts playback;
							// returning false lets the dialog's own back handling run too.
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getAction() == KeyEvent.ACTION_UP) {
								onDismissOverlay();
							}
							return false;
						}
					});
					if (overlayDialog != null && !overlayDialog.isShowing()) {
						overlayDialog.show();
					}
					isOverlayDisplayed = true;
				}
			}
		}
		return isOverlayDisplayed;
	}

	private void onDismissOverlay() {
		final SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(AmsApplication.getContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		ControllerItem item = getItem();
		// The key set here matches the one showOverlay checked for this media type, so this
		// overlay does not appear again; commit writes it at once.
		if (item.getMediaType().startsWith("audio")) {
			editor.putBoolean(IS_OVERLAY_MUSIC_CONSUMED, true);
		} else if (item.getMediaType().startsWith("image")) {
			editor.putBoolean(IS_OVERLAY_PHOTOS_CONSUMED, true);
		} else {
			editor.putBoolean(IS_OVERLAY_REMOTE_VIDEO_CONSUMED, true);
		}
		editor.commit();
		// Playback after the overlay starts from position 0.
		new PlayAsyncTask(item, 0).execute();
	}
	
    private void clearPanels() {
    	Configuration config = getResources().getConfiguration();
		// Only landscape hides panels; setting lastActionTime to 0 stops the idle check until the
		// user acts again.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE &&
						findViewById(R.id.top_panel) != null && findViewById(R.id.bottom_panel) != null) {
			lastActionTime = 0;
			findViewById(R.id.top_panel).setVisibility(View.GONE);
			findViewById(R.id.bottom_panel).setVisibility(View.GONE);
			findViewById(R.id.thumbNailTitleLayout).setVisibility(View.GONE);
		}
    }

    private void showPanels() {
    	// Ads are hidden even when the panels are already visible; revealing them restarts the
    	// idle timer.
    	uiHelper.displayAdsOnScreen(false);
		View view = findViewById(R.id.top_panel);
		if (view != null && view.getVisibility() != View.VISIBLE &&
						findViewById(R.id.bottom_panel) != null) {
			lastActionTime = SystemClock.elapsedRealtime();
			findViewById(R.id.top_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.thumbNailTitleLayout).setVisibility(View.VISIBLE);
		}

    }

	private void startPlaying() {
		// An empty item list shows an error and exits at once.
		if (gallery.getCount() == 0) {
			showToast(getString(R.string.lstr_player_error_message));
			finishHim(true,  false);
		}
		else {
			try {
				// The start position comes from saved state, or -1 if there is none; re-selecting
				// a device while the playing item is still selected keeps the live position
				// instead.
				int seekPosition = -1;
				if (savedState != null) {
					seekPosition = savedState.getInt("vid_pos", -1);
				}
				if (currentPlayer != null) {
					if (gallery.getSelectedItemPosition() == currentPlayingIndex) {
						seekPosition = currentPlayer.getCurrentPosition();
					}
					currentPlayer.stop();
					currentPlayer.release();
					currentPlayer = null;
				} else if (RemotePlayer.remotePlayUpdaterThread != null
						&& RemotePlayer.remotePlayUpdaterThread
								.getCurrentRemotePlayer() != null) {
					RemotePlayer oldCurrentPlayer = RemotePlayer.remotePlayUpdaterThread
							.getCurrentRemotePlayer();
					oldCurrentPlayer.stop();
					oldCurrentPlayer.release();
				}
	
				// Devices handled by checkSpecialPlayer never get a player here; otherwise the
				// player is wired for the chosen device and playback starts unless the intro
				// overlay is shown first.
				if (! checkSpecialPlayer(seekPosition)) {
					currentPlayer = getPlayer(selectedDevice);
					currentPlayer.addObserver(new EventDispatcher(this));
					if (currentPlayer instanceof RemotePlayer) {
						((RemotePlayer) currentPlayer).setRemoteDevice(selectedDevice);
					} else if (currentPlayer instanceof LocalPlayer) {
						((LocalPlayer) currentPlayer).setUiHelper(uiHelper);
						((LocalPlayer) currentPlayer)
								.setAudioManager((AudioManager) getSystemService(Context.AUDIO_SERVICE));
					}
	
					currentPlayingIndex = gallery.getSelectedItemPosition();
					if (!showOverlay()) {
						new PlayAsyncTask(getItem(), seekPosition).execute();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
		}
	}
	
	private boolean checkSpecialPlayer(int seekPosition) {
		boolean isSpecialPlayer = false;
		// Device -4 goes to handleMyPhone with request code 10100, and its result decides; ids -3
		// to -1 go to handleSpecialPlayer and always count as handled; every other id uses a
		// normal player.
		if (selectedDevice.id == -4) {
			isSpecialPlayer = handleMyPhone(getItem(), 10100, seekPosition);
		}
		else if (selectedDevice.id > -4 && selectedDevice.id < 0) {
			handleSpecialPlayer(getItem(), selectedDevice.id);
			isSpecialPlayer = true;
		}
		return isSpecialPlayer;
	}

	private void playNext(boolean isAd) {
		int newPos = -1;
		// After an ad the same index plays again, which now gets the real item.
		if (isAd) {
			newPos = currentPlayingIndex;
		} else {
			// At the last item with shuffle and repeat off, a local player is stopped and nothing
			// else plays.
			if (shuffleMode == ShuffleMode.OFF && repeatMode == RepeatMode.OFF
					&& isLast()) {
				// Don't start from the beginning
				if (currentPlayer != null
						&& currentPlayer instanceof LocalPlayer) {
					try {
						currentPlayer.stop();
					} catch (Exception e) {
						Log.e(TAG, "error: " + e.getMessage(), e);
						return;
					}
				}
				return;
			} else {
				int count = gallery.getCount();
				newPos = currentPlayingIndex + 1;
				// TRACK repeat wins over shuffle; shuffle asks CommonUtil.nextRandom for an index
				// up to count - 1; otherwise the next index wraps, so index 4 of 5 becomes 5 and
				// then 0.
				if (repeatMode == RepeatMode.TRACK) {
					newPos = currentPlayingIndex;
				} else if (shuffleMode == ShuffleMode.ON) {
					newPos = CommonUtil.nextRandom(currentPlayingIndex, count - 1);
				}
				if (newPos >= count) {
					newPos = 0;
				}
				if (newPos < 0) {
					newPos = count - 1;
				}
			}
		}
		updateVideoTitle(newPos);
		updateNavBarButtons(newPos);
		// The player can be gone after onPause released a local one, so it is rebuilt; a pending
		// overlay then starts playback instead of this method.
		if (currentPlayer == null) {
			currentPlayer = getPlayer(selectedDevice);
			currentPlayer.addObserver(new EventDispatcher(this));
			if (currentPlayer instanceof RemotePlayer) {
				((RemotePlayer) currentPlayer).setRemoteDevice(selectedDevice);
			} else if (currentPlayer instanceof LocalPlayer) {
				((LocalPlayer) currentPlayer).setUiHelper(uiHelper);
				((LocalPlayer) currentPlayer)
						.setAudioManager((AudioManager) getSystemService(Context.AUDIO_SERVICE));
			}
			if (showOverlay()) {
				return;
			}
		} else {
			try {
				if (currentPlayer != null
						&& currentPlayer.getState() != State.STOPPED) {
					currentPlayer.stop();
				}
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
		}

		// The seek bar stays disabled until the next non-ad playback starts.
		disableSeekBar();
		currentPlayingIndex = newPos;
		gallery.setSelection(currentPlayingIndex);
		new PlayAsyncTask(getItem(), 0).execute();
	}

	private boolean isLast() {
		return currentPlayingIndex == gallery.getCount() - 1;
	}
	
	private void disableSeekBar() {
		clearSeekBar();
		timeline.setEnabled(false);
	}

	private void clearSeekBar() {
		updateSeekBar(0, 0);
	}

	private void updateSeekBar(int position) {
		// For the playing item the bar shows the live position and the player's duration, or the
		// item's duration when the player reports 0; any other index shows 0 of that item's
		// duration.
		if (currentPlayingIndex == position) {
			int progress = 0;
			int duration = getItem().getDuration();
			if (currentPlayer != null) {
				progress = currentPlayer.getCurrentPosition();
				if (currentPlayer.getVideoDuration() != 0) {
					duration = currentPlayer.getVideoDuration();
				}
			}
			updateSeekBar(progress, duration);
		}
		else {
			int progress = 0;
			int duration = getItem(position).getDuration();
			updateSeekBar(progress, duration);
		}
	}

	private void updateSeekBar(int position, int duration) {
		// Position is clamped to the range 0 to duration, so 130 of 120 becomes 120, and a
		// negative duration is shown as 0.
		if (position < 0) {
			position = 0;
		} else if (position > duration) {
			position = duration;
		}
		if (duration < 0) {
			duration = 0;
		}
		timeline.setMax(duration);
		timeline.setProgress(position);
		TextView tv = (TextView) findViewById(R.id.timeline_start_time);
		if (tv != null) {
			String timeStr = Duration.format(position, false);
			tv.setText(timeStr);
		}
		tv = (TextView) findViewById(R.id.timeline_end_time);
		if (tv != null) {
			// The end label shows remaining time with a leading minus sign, or "00:00" when the
			// duration is unknown.
			if (duration > 0) {
				String timeStr = "-"
					+ Duration.format(duration - position, false);
				tv.setText(timeStr);
			}
			else {
				tv.setText("00:00");
			}
		}
	}

	private void finishHim(boolean stopController, boolean saveState) {
		hideProgress();
		hideAlert();
		// Saving keeps the remote updater thread for a later resume; without saving it is
		// interrupted and dropped.
		if (saveState) {
			savePlayerState();
			if (currentPlayer != null && currentPlayer.isPlaying()) {
				currentPlayer.saveState();
			}
		} else if (RemotePlayer.remotePlayUpdaterThread != null
				&& RemotePlayer.remotePlayUpdaterThread.isAlive()) {
			RemotePlayer.remotePlayUpdaterThread.interrupt();
			RemotePlayer.remotePlayUpdaterThread = null;
		}
		if (currentPlayer instanceof LocalPlayer) {
			try {
				currentPlayer.stop();
			} catch (Exception ex) {
				Log.e(TAG, "exception: " + ex.getMessage());
			}
			currentPlayer.release();
			currentPlayer = null;
		} else if (currentPlayer instanceof RemotePlayer) {
			// A remote player is stopped only when asked and it is idle or showing a photo;
			// otherwise it is deactivated and left playing on the renderer.
			if (stopController
					&& (!currentPlayer.isPlaying() || getItem(currentPlayingIndex).
							isPhoto())) {
				try {
					currentPlayer.stop();
				} catch (Exception ex) {
				}
				currentPlayer.release();
				currentPlayer = null;
			} else {
				((RemotePlayer) currentPlayer).deactivate();
				currentPlayer = null;
			}

		}
		// The remote end-waiter is interrupted so it cannot call playNext after the activity is
		// gone.
		if (nextPlaybackTask != null) {
			nextPlaybackTask.interrupt();
			nextPlaybackTask = null;
		}

		ISharingService sharingService = AmsApplication.getApplication()
				.getSharingService();
		if (sharingService != null) {
			try {
				sharingService.unregisterSharingListener(listener);
			} catch (RemoteException e) {
			}
		}
		// The wake lock is released here and in onPause, and taken again in onResume.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			// Nulling the lock stops onResume from taking it again.
			wakeLock = null;
		}
		FlurryAgent.endTimedEvent("Show Player View");
		FlurryAgent.logEvent("Hide Player View");
		finish();
	}

	private void savePlayerState() {
		if (savedState == null) {
			savedState = new Bundle();
		}
		// Repeated saves overwrite the same keys; the position is skipped during an ad so a resume
		// does not seek to the ad's position.
		savedState.putInt("dev_sel_vis", findViewById(R.id.vd_renderers)
				.getVisibility());
		if (currentPlayer != null && !currentPlayer.isAdPlaying()) {
			savedState.putInt("vid_pos", currentPlayer.getCurrentPosition());
		}
		savedState.putSerializable("repeat", repeatMode);
		savedState.putSerializable("shuffle", shuffleMode);
		savedState.putString("categoryName", categoryName);
		savedState.putInt("gallerySelectedItem", currentPlayingIndex);
	}

	/**
	 * Callbacks arrive on a binder thread, so the toast and exit are posted to the UI thread; only
	 * removal of the media server currently in use closes the player.
	 */
	private final ISharingServiceListener.Stub listener = new SharingServiceListenerAdapter() {
		@Override
		public void onDeviceRemoved(final String deviceType,
				final ParcelableDevice device) throws RemoteException {
			if (deviceType.equals("urn:schemas-upnp-org:device:MediaServer:1")) {
				ISharingService sharingService = AmsApplication
						.getApplication().getSharingService();
				if (sharingService != null) {
					String currentMediaServerUDN = sharingService
							.getCurrentMediaServerUDN();
					if (device.getUdn()
							.equals(currentMediaServerUDN)) {
						runOnUiThread(new Runnable() {
							public void run() {
								showToast(StringUtil.getString(
										R.string.lstr_disconnected_from_device_message)
										.replace("%1",
												device.getFriendlyName()));
								finishHim(true, false);
							}
						});
					}
				}
			}
		}
	};

}
