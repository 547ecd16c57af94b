/*
 * Plays an item on the phone with one shared MediaPlayer that draws on the surface the UI helper
 * supplies. play records the item, and once a valid surface exists, start builds a player and
 * prepares it asynchronously; without a surface the item waits in pendingItem until surfaceCreated
 * arrives. onPrepared seeks, starts playback and begins a once-a-second position report on the
 * main thread. Every path that drops the player goes through releaseMediaPlayer, which clears the
 * field first so onPrepared and onCompletion from a released player are ignored. The UI helper and
 * audio manager are set from outside and cleared by release.
 */
package com.telmezo.ams.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.telmezo.ams.R;
import com.telmezo.ams.player.event.ErrorEvent;
import com.telmezo.ams.player.event.VolumeChangeEvent;
import com.telmezo.ams.upnp.av.controller.AdItem;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

/**
 * Plays on the phone itself: a MediaPlayer drawing on the player screen's surface (UIHelper).
 * The surface is shown when playback starts; until it exists the item waits.
 */
public class LocalPlayer extends Player implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener {

	private static final String TAG = "IMS:LocalPlayer";

	private static LocalPlayer instance;

	private UIHelper uiHelper;
	private AudioManager audioManager;

	private MediaPlayer mediaPlayer;
	private boolean prepared;
	/**
	 * Position in seconds to seek to once the player is prepared.
	 */
	private int startPosition;

	private SurfaceHolder surfaceHolder;
	/**
	 * Item waiting for a surface, with its seek position in seconds; start clears it, and stop and
	 * release drop it.
	 */
	private ControllerItem pendingItem;
	private int pendingSeek;

	/**
	 * Last size reported by the player, 0 until known.
	 */
	private int videoWidth;
	private int videoHeight;

	/**
	 * Bound to the main looper, so the ticker runs on the main thread whatever thread starts
	 * playback.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Sends the position once a second while playing. */
	private final Runnable positionTicker = new Runnable() {
		public void run() {
			if (mediaPlayer != null && prepared && isPlaying()) {
				positionChanged(getCurrentPosition(), getVideoDuration());
			}
			// Reschedules itself while a player exists; releaseMediaPlayer both removes the
			// callback and nulls the player, which ends the loop.
			if (mediaPlayer != null) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	private LocalPlayer() {
	}

	public static synchronized LocalPlayer getInstance() {
		if (instance == null) {
			instance = new LocalPlayer();
		}
		return instance;
	}

	public void setUiHelper(UIHelper uiHelper) {
		this.uiHelper = uiHelper;
	}

	public void setAudioManager(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	@Override
	public void play(ControllerItem item, int seekPosition) {
		releaseMediaPlayer();
		currentItem = item;
		// A negative position means the item's saved position is used, while 0 starts from the
		// beginning.
		if (seekPosition < 0) {
			seekPosition = takeSavedPosition(item);
		}
		changeState(State.PREPARING);
		if (uiHelper != null) {
			uiHelper.showMyPhonePlayerSurface(true);
			if (surfaceHolder == null) {
				SurfaceHolder holder = uiHelper.getSurfaceHolder();
				// The helper's holder is taken only when its surface is already valid; otherwise
				// surfaceCreated supplies it later.
				if (holder.getSurface() != null && holder.getSurface().isValid()) {
					surfaceHolder = holder;
				}
			}
		}
		if (surfaceHolder != null) {
			start(item, seekPosition);
		} else {
			// surfaceCreated starts it
			pendingItem = item;
			pendingSeek = seekPosition;
		}
	}

	private void start(ControllerItem item, int seekPosition) {
		pendingItem = null;
		String url = getUrl(item);
		if (url == null) {
			failed(R.string.lstr_player_error_message);
			return;
		}
		// Resets per-item state so that onPrepared and the size getters don't use the previous
		// item's values.
		prepared = false;
		startPosition = seekPosition;
		videoWidth = 0;
		videoHeight = 0;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.setDataSource(url);
			// Returns at once; onPrepared continues when the player is ready.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + url, e);
			releaseMediaPlayer();
			failed(R.string.lstr_player_error_message);
		}
	}

	/**
	 * An ad plays its media file; other items their direct http link if they have one, else the
	 * resource served by the phone's media server.
	 */
	private static String getUrl(ControllerItem item) {
		if (item == null) {
			return null;
		}
		if (item instanceof AdItem) {
			return ((AdItem) item).getMediaFile();
		}
		if (item.getDirectLink() != null && item.getDirectLink().startsWith("http")) {
			return item.getDirectLink();
		}
		return item.getResource();
	}

	private void failed(int messageResId) {
		changeState(State.STOPPED);
		ErrorEvent event = new ErrorEvent();
		event.setMessageResId(messageResId);
		fireEvent(event);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores callbacks from a player that was already released and replaced.
		if (mp != mediaPlayer) {
			return;
		}
		prepared = true;
		if (startPosition > 0) {
			// Converts seconds to milliseconds: a start position of 90 seeks to 90000 ms.
			mp.seekTo(startPosition * 1000);
		}
		mp.start();
		changeState(State.PLAYING);
		playbackStarted(mp.getVideoWidth(), mp.getVideoHeight(), getVideoDuration());
		// Removes any earlier tick before posting, so only one ticker loop runs.
		handler.removeCallbacks(positionTicker);
		handler.postDelayed(positionTicker, 1000);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != mediaPlayer) {
			return;
		}
		handler.removeCallbacks(positionTicker);
		playbackEnded(isCurrentItemAd(), true);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "playback error " + what + "/" + extra);
		// Read before the player is released.
		boolean ad = isAdPlaying();
		releaseMediaPlayer();
		if (ad) {
			adEnded(false);
		}
		// Unsupported or malformed media gets the video format message, and every other error gets
		// the general one.
		if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
			failed(R.string.lstr_player_error_video_format_message);
		} else {
			failed(R.string.lstr_player_error_message);
		}
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoWidth = width;
		videoHeight = height;
		// Stored even when zero, but only a real size is passed to the UI.
		if (uiHelper != null && width > 0 && height > 0) {
			uiHelper.updateSize(width, height);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			changeState(State.PREPARING, R.string.lstr_player_buffering_message);
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && mp.isPlaying()) {
			changeState(State.PLAYING);
		}
		return false;
	}

	@Override
	public void pause() {
		if (mediaPlayer != null && prepared && isPlaying()) {
			mediaPlayer.pause();
			changeState(State.PAUSED);
		}
	}

	/**
	 * A paused item goes on; a stopped one starts again from the beginning.
	 */
	@Override
	public void resume() {
		if (mediaPlayer != null && prepared && isPaused()) {
			mediaPlayer.start();
			changeState(State.PLAYING);
		} else if (getState() == State.STOPPED && currentItem != null) {
			// Seeks to 0 rather than -1, so the saved position is skipped and playback restarts at
			// the beginning.
			play(currentItem, 0);
		}
	}

	@Override
	public void stop() {
		boolean ad = isAdPlaying();
		// Cleared so that a surface created later does not start the stopped item.
		pendingItem = null;
		releaseMediaPlayer();
		if (getState() != State.STOPPED) {
			changeState(State.STOPPED);
		}
		if (ad) {
			adEnded(false);
		}
	}

	@Override
	public void seek(int position) {
		if (mediaPlayer != null && prepared) {
			// Converts seconds to milliseconds; the call is ignored until the player is prepared.
			mediaPlayer.seekTo(position * 1000);
		}
	}

	@Override
	public int getCurrentPosition() {
		try {
			if (mediaPlayer != null && prepared) {
				// Whole seconds by integer division, so 61999 ms gives 61.
				return mediaPlayer.getCurrentPosition() / 1000;
			}
		} catch (IllegalStateException e) {
		}
		return 0;
	}

	@Override
	public int getVideoDuration() {
		try {
			// A duration of 0 or less means the player doesn't know it, so the item's own duration
			// is used.
			if (mediaPlayer != null && prepared && mediaPlayer.getDuration() > 0) {
				return mediaPlayer.getDuration() / 1000;
			}
		} catch (IllegalStateException e) {
		}
		ControllerItem item = currentItem;
		return item != null ? item.getDuration() : 0;
	}

	@Override
	public void release() {
		super.release();
		pendingItem = null;
		releaseMediaPlayer();
		setStateSilently(State.STOPPED);
		if (uiHelper != null) {
			uiHelper.showMyPhonePlayerSurface(false);
		}
		// Dropped here, so setUiHelper and setAudioManager are needed again before later playback
		// shows a surface or changes the volume.
		uiHelper = null;
		audioManager = null;
	}

	private void releaseMediaPlayer() {
		handler.removeCallbacks(positionTicker);
		MediaPlayer mp = mediaPlayer;
		// The field is cleared before stopping, so late listener calls see a different player and
		// return.
		mediaPlayer = null;
		prepared = false;
		if (mp != null) {
			try {
				// stop throws IllegalStateException in states where it isn't allowed, such as
				// before preparation; release runs anyway.
				mp.stop();
			} catch (IllegalStateException e) {
			}
			mp.release();
		}
	}

	// ///// surface

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceHolder = holder;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		// A waiting item starts now, and a running player is moved onto the new surface.
		if (pendingItem != null) {
			start(pendingItem, pendingSeek);
		} else if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		if (mediaPlayer != null) {
			try {
				// Detaches the display from the destroyed surface; the call may fail in some
				// player states.
				mediaPlayer.setDisplay(null);
			} catch (IllegalStateException e) {
			}
		}
	}

	// ///// volume: the phone's music stream, one step a call

	@Override
	public void startVolumeControl() {
	}

	@Override
	public void stopVolumeControl() {
	}

	@Override
	public void volumeUp(int step) {
		// The step argument is ignored, so each call moves the stream by one step.
		changeVolume(AudioManager.ADJUST_RAISE);
	}

	@Override
	public void volumeDown(int step) {
		changeVolume(AudioManager.ADJUST_LOWER);
	}

	/**
	 * Reports the new volume in percent of the stream's maximum.
	 */
	private void changeVolume(int direction) {
		if (audioManager == null) {
			fireEvent(new VolumeChangeEvent(-1));
			return;
		}
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Percent by integer division: volume 7 of maximum 15 gives 46, and -1 is reported when
		// the maximum is 0 or there is no audio manager.
		fireEvent(new VolumeChangeEvent(max > 0 ? volume * 100 / max : -1));
	}
}
