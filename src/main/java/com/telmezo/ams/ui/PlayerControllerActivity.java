/*
 * Runs a media remote-control screen that either drives a remote renderer through the sharing
 * service or plays the current item on this device with a MediaPlayer on a SurfaceView, switching
 * between the two on the static myPhone flag. Items come from the sharing service into a Gallery,
 * and the field position mirrors its selection; play(int, ...) wraps the index and hands off to
 * PlayCommandThread in remote mode or to playOnMyPhone/playVideo in local mode. Remote progress is
 * tracked by a static SeekBarUpdaterThread, and local progress by the onEverySecond runnable,
 * which reposts itself each second while the player runs. save() writes state, repeat/shuffle
 * modes and positions into a static Bundle, and restore() reads it back once and then clears it.
 * Horizontal flings change the item, and near-vertical drags change the volume, with remote volume
 * steps queued on a one-thread executor.
 */
package com.telmezo.ams.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.facebook.FBSessionStore;
import com.telmezo.ams.facebook.FacebookUtil;
import com.telmezo.ams.service.ISharingService;
import com.telmezo.ams.service.ISharingServiceListener;
import com.telmezo.ams.service.ParcelableDevice;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.ui.view.VerticalSeekBar;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.util.StringUtil;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Remote Control main screen
 * 
 */
public class PlayerControllerActivity
    extends DeviceSelectorActivity
    implements View.OnClickListener, VerticalSeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener,
        GestureDetector.OnGestureListener, SurfaceHolder.Callback,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        SeekBar.OnSeekBarChangeListener {

    /** Logging tag. */
    private static final String TAG = "RemoteControl";
    /**
     * Request code passed to handleMyPhone; when a result for it comes back, onActivityResult
     * closes this screen without saving state.
     */
    private static final int PLAY_ON_MY_PHONE = 10100;

    // States
    protected static final int STATE_STOPPED = 0;
    /**
     * The three state values are kept in state and saved under "state"; restore() takes a missing
     * value (-1) to mean a fresh start rather than one of these.
     */
    protected static final int STATE_PAUSED = 1;
    protected static final int STATE_PLAYING = 2;

    // Shuffle Mode
    private static final int SHUFFLE_OFF = 0;
    /**
     * When shuffle is on, next() picks the following index with CommonUtil.nextRandom instead of
     * current + 1, unless repeat is set to the single track.
     */
    private static final int SHUFFLE_ON = 1;

    // Repeat Mode
    private static final int REPEAT_OFF = 0;
    /**
     * toggleRepeat cycles OFF to ALL to TRACK and back to OFF. Under REPEAT_TRACK, next() replays
     * the same index. Under REPEAT_ALL, next() passes last + 1, which play(int, ...) wraps to 0.
     */
    private static final int REPEAT_ALL = 1;
    private static final int REPEAT_TRACK = 2;

    // Swipe detection
    private static final int SWIPE_MIN_DISTANCE = 5;
    /**
     * onFling treats a move as a swipe only when horizontal travel exceeds 5 pixels and the
     * horizontal velocity reported by GestureDetector exceeds 300 pixels per second.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

    /**
     * Static, so it outlives a recreated activity and restore() can pick local playback back up;
     * init() clears it when the current item's source type is not 2, and deviceSelected clears it
     * for any non-local device.
     */
    public static boolean myPhone = false;

    /**
     * Reset to 0 by the remote play(String, ...) before each play command; otherwise changed only
     * through the protected accessors.
     */
    private int previousPosition = 0;

    private int state = STATE_STOPPED;

    /**
     * Thread started by nextFromUIThread; shutdown() interrupts it so that a pending delayed
     * advance wakes early when the screen closes.
     */
    private Thread next = null;

    private int shuffle = SHUFFLE_OFF;

    private int repeat = REPEAT_OFF;

    /**
     * True while the user drags a seek bar. It stops onEverySecond from overwriting the thumb and
     * stops the landscape panels from auto-hiding. It is cleared by stop(), by the local
     * stop-tracking handlers, or at the end of SeekThread once the remote seek has been sent.
     */
    private boolean seeking = false;

    /**
     * Static so that isActive() and getLastPosition() can query remote progress without an
     * instance; updateSeekBar interrupts the old thread before replacing it, so one thread per
     * update call holds this slot.
     */
    private static SeekBarUpdaterThread seekBarUpdater;

    /**
     * Either the vertical or the horizontal seek bar, chosen by orientation in init(); every write
     * checks its concrete type because the two classes share no progress API.
     */
    private View timeline;

    /**
     * Single overlay image reused for both the play icon and the joker image; many handlers only
     * toggle its visibility.
     */
    private ImageView playPause;

    /**
     * Index of the current item in the gallery adapter; setCurrentItem keeps it and the gallery
     * selection in step, and save() stores it as "pos".
     */
    private int position;

    /**
     * Guards restore() so that only its first call after a save takes effect, whether from
     * onResume or onRestoreInstanceState; onSaveInstanceState resets it.
     */
    private boolean restored;

    /**
     * Cleared before each remote play command; read and set elsewhere only through the protected
     * accessors.
     */
    private boolean stateChanged = false;

    /**
     * Set true whenever a remote play command is issued; exposed through isMonitoring and
     * setMonitoring.
     */
    private boolean monitoring = false;

    /**
     * stopVolumeDown and stopVolumeUp record the direction of the last volume drag; when the
     * direction flips, onScroll replaces the executor so that queued steps in the old direction
     * are dropped.
     */
    private boolean stopVolumeDown = false;

    private boolean stopVolumeUp = false;

    /**
     * Fed from onTouch for both the gallery and the surface; long press is enabled, but
     * onLongPress does nothing.
     */
    private GestureDetector detector;

    /**
     * Length in seconds (MediaPlayer milliseconds / 1000 in local mode), used as the seek bar
     * maximum and for the remaining-time label; stop() resets it to 0, which suppresses that
     * label.
     */
    private int videoDuration = 0;

    /**
     * Video frame size in pixels from onVideoSizeChanged, used by updateSize to fit the surface;
     * doCleanUp zeroes both dimensions.
     */
    private int mVideoWidth;

    private int mVideoHeight;

    /**
     * Local playback starts only when both this flag and mIsVideoReadyToBePlayed are true, so
     * whichever of onPrepared and onVideoSizeChanged arrives second triggers startVideoPlayback.
     */
    private boolean mIsVideoSizeKnown = false;

    private boolean mIsVideoReadyToBePlayed = false;

    /**
     * A fresh player is created by each playVideo call, and releaseMediaPlayer releases it and
     * nulls this field.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Lets playOnMyPhone and restore() start playback at once when the surface already exists;
     * otherwise surfaceCreated starts it.
     */
    private boolean mSurfaceCreated = false;

    /**
     * Start offset in milliseconds applied by startVideoPlayback; -1 means play from the
     * beginning.
     */
    private int mVideoPosition = -1;

    /**
     * Background thread that runs setDataSource and prepare; shutdown() interrupts it.
     */
    private Thread videoPrepare = null;

    /**
     * SystemClock.elapsedRealtime of the last user action. onEverySecond hides the landscape
     * panels once more than 3000 ms have passed, and a value of 0 (set by clearPanels) disables
     * that timer until the next action.
     */
    private long lastActionTime = 0;

    /**
     * Blocks overlapping remote play commands. play(String, ...) sets it, and it is cleared only
     * through the protected setBusy.
     */
    private boolean busy = false;

    private ProgressDialog progressDialog;

    /** Player state kept between launches of this screen. */
    private static Bundle savedState = new Bundle();

    /**
     * Single-thread executor that runs remote volume commands in order. onPause and a finger lift
     * shut it down, onScroll replaces it on a direction change, and it is recreated lazily.
     */
    private ExecutorService threadPool;

    /**
     * Container whose items fill the gallery, taken from the intent or from the saved state;
     * save() stores it so a later launch reloads the same container.
     */
    private String containerId;
    
    /**
     * Static set of original URLs already published to the Facebook timeline, so each URL is
     * published at most once while the process lives.
     */
    private static final Set<String> sharedUrls = new HashSet<String>();

    /**
     * Listener registered with the sharing service in init(); it closes this screen when the media
     * server currently in use disappears.
     */
    private final ISharingServiceListener.Stub listener = new SharingServiceListenerAdapter() {
        @Override
        public void onDeviceRemoved(final String deviceType, final ParcelableDevice device)
            throws RemoteException {
            // Only media-server removals matter here; removal of a renderer or any other device
            // type is ignored.
            if (deviceType.equals("urn:schemas-upnp-org:device:MediaServer:1")) {
                ISharingService service = AmsApplication.getApplication().getSharingService();
                if (service != null) {
                    String currentServer = service.getCurrentMediaServerUDN();
                    // Compares UDNs, so only the server currently selected in the sharing service
                    // triggers the close.
                    if (device.getUdn().equals(currentServer)) {
                        // The callback may arrive off the UI thread, so the toast and the close
                        // are posted to it.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(
                                    PlayerControllerActivity.this,
                                    StringUtil
                                            .getString(R.string.disconnected_from_device).replace(
                                                "%1", device.getFriendlyName()),
                                    Toast.LENGTH_SHORT).show();
                                // Sends stop and does not save state, so the next launch starts
                                // fresh.
                                finishHim(true, false);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Gallery selection captured in onDown; onFling moves exactly one step from it, not from
     * wherever the gallery scrolled during the gesture.
     */
    private int startPos = 0;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and init() so that it applies when the layout is
        // inflated.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        // Cleared so that the restore() run from onResume or onRestoreInstanceState applies the
        // saved bundle.
        restored = false;
        init();
        FlurryAgent.onPageView();

        final Map<String, Object> extras = new HashMap<String, Object>();
        // Drops the first three characters of each colour string before passing it to the ad
        // request as an extra.
        final String colorbg = getResources().getString(R.color.admob_adview_color_bg).substring(3);
        final String colorbgtop = getResources().getString(R.color.admob_adview_color_bg_top)
                .substring(3);
        extras.put("color_bg", colorbg);
        extras.put("color_bg_top", colorbgtop); 
        final AdRequest adRequest = new AdRequest();
        adRequest.setExtras(extras);
        final AdView adView = (AdView) findViewById(R.id.ad);
        adView.loadAd(adRequest);

    }

    /**
     * True only while the static updater thread exists and is running, so callers outside this
     * screen can tell whether remote progress is being tracked.
     */
    public static boolean isActive() {
        return (seekBarUpdater != null && seekBarUpdater.isAlive());
    }

    /**
     * Returns {position, duration} from the updater thread; seekBarUpdater must be non-null, so
     * call this only when isActive() is true.
     */
    public static int[] getLastPosition() {
        return new int[] {
                seekBarUpdater.getPosition(), seekBarUpdater.getDuration()
        };
    }

    

    /**
     * onPause discards the executor, so it is recreated here; the surface callbacks are
     * reattached, and restore() runs once the views are live again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (threadPool == null) {
            threadPool = Executors.newFixedThreadPool(1);
        }
        SurfaceView mPreview = (SurfaceView) findViewById(R.id.surface1);
        mPreview.setOnClickListener(this);
        SurfaceHolder holder = mPreview.getHolder();
        holder.addCallback(this);
        // Push buffers are the surface type that MediaPlayer video output needs on older platform
        // versions.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setSizeFromLayout();
        // Also reached through onRestoreInstanceState; the restored flag makes only the first of
        // the two calls effective.
        restore();
    }

    /**
     * State goes into the static savedState rather than the system bundle. Playback is then
     * soft-stopped: in local mode the player is released, and in remote mode the updater is
     * interrupted without sending stop to the renderer. Clearing restored lets the next restore()
     * reapply the saved values.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        save();
        super.onSaveInstanceState(state);
        stop(true, udn);
        restored = false;
    }

    /**
     * Records the device-panel visibility, state, index, modes and container; the local offset
     * "vid_pos" is in milliseconds and is stored only in local mode with a live player.
     */
    private void save() {
        savedState.putInt("dev_sel_vis", find(R.id.vd_renderers).getVisibility());
        savedState.putInt("state", state);
        savedState.putInt("pos", position);
        savedState.putInt("repeat", repeat);
        savedState.putInt("shuffle", shuffle);
        savedState.putString("containerId", containerId);
        savedState.putInt("itemPosition", getCurrentItem());
        if (myPhone) {
            if (mMediaPlayer != null) {
                savedState.putInt("vid_pos", mMediaPlayer.getCurrentPosition());
            }
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        restore();
    }

    /**
     * Synchronized with the restored check so that two overlapping calls cannot both apply the
     * bundle.
     */
    private synchronized void restore() {
        if (!restored) {
            repeat = savedState.getInt("repeat", REPEAT_OFF);
            shuffle = savedState.getInt("shuffle", SHUFFLE_OFF);
            updateRepeatIcon();
            updateShuffleIcon();
            // -1 is the missing-value sentinel for every int read here, so a saved value of -1 is
            // indistinguishable from no value.
            int pos = savedState.getInt("pos", -1);
            if (pos != -1) {
                position = pos;
            }
            int renderersVisibility = savedState.getInt("dev_sel_vis", -1);
            if (renderersVisibility != -1) {
                findViewById(R.id.vd_renderers).setVisibility(renderersVisibility);
            }
            // In local mode the gallery and ad give way to the surface, and playback restarts at
            // once only when the surface already exists. The saved offset is read into
            // mVideoPosition, which startVideoPlayback applies as a seek after preparation.
            if (myPhone) {
                find(R.id.thumbNailImage).setVisibility(View.GONE);
                find(R.id.ad).setVisibility(View.GONE);
                if (find(R.id.surface).getVisibility() != View.VISIBLE) {
                    find(R.id.surface).setVisibility(View.VISIBLE);
                }
                if (mSurfaceCreated) {
                    playVideo();
                }
                mVideoPosition = savedState.getInt("vid_pos", -1);
            }
            // Opens the device panel only for a fresh remote launch with no renderer chosen and no
            // saved panel visibility.
            if (udn == null && renderersVisibility == -1 && !getIntent().getBooleanExtra("com.telmezo.ams.myPhone", false) && !myPhone) {
                toggleDevicePanel();
            }

            // A Facebook object is rebuilt and its saved session restored from FBSessionStore on
            // each effective restore.
            final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
            FBSessionStore.restore(facebook, AmsApplication.getContext());

            // Without a saved state, playback starts fresh: remotely by the intent's item id or
            // else index 0, locally through playOnMyPhone. With a saved state, it is reapplied,
            // and the remote updater is restarted unless the state is stopped.
            int state = savedState.getInt("state", -1);
            if (state == -1) {
                // Start from the beginnig
                if (!getIntent().getBooleanExtra("com.telmezo.ams.myPhone", false) && !myPhone) {
                    String nodeId = (String) getIntent().getStringExtra("com.telmezo.ams.itemId");
                    if (nodeId != null) {
                        play(nodeId, false, 0, -1);
                    } else {
                        play(0, false, 0, -1);
                    }
                } else {
                    playOnMyPhone(-1);
                }
            } else {
                setState(state);
                if (state != STATE_STOPPED) {
                    updateSeekBar(-1);
                }
            }
            restored = true;

            // clear last state.
            savedState = new Bundle();
        }
    }

    /**
     * Initializes GUI buttons and listeners.
     * 
     */
    protected void init() {
        // Must run first: every find() call below depends on the inflated layout.
        setContentView(R.layout.player_controller_layout);
        
        final PowerManager pm = (PowerManager) AmsApplication.getContext().getSystemService(
                Context.POWER_SERVICE);
        // The dim wake lock keeps the screen on while the controller is open. It is released in
        // fatality or onDestroy.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SeekBarUpdaterThread");
        wakeLock.acquire();

        final Gallery thumbNailImage = (Gallery) findViewById(R.id.thumbNailImage);
        thumbNailImage.setOnTouchListener(this);
        find(R.id.surface1).setOnTouchListener(this);
        // The adapter holds the item list that getItem, getSize and isLast all read, so it must be
        // set before setCurrentItem.
        thumbNailImage.setAdapter(new VideoItemsGalleryAdapter(getAdapterData(), this));

        detector = new GestureDetector(this);
        detector.setIsLongpressEnabled(true);

        playPause = (ImageView) find(R.id.pc_play_pause);
        // The landscape layout uses the vertical seek bar and the portrait layout the horizontal
        // one; timeline keeps whichever applies for this instance.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            timeline = find(R.id.pc_seek_bar_v);
        } else {
            timeline = find(R.id.pc_seek_bar);
        }

        find(R.id.pc_close).setOnClickListener(this);
        find(R.id.video_details_player).setOnClickListener(this);

        find(R.id.pc_repeat).setOnClickListener(this);
        find(R.id.pc_share).setOnClickListener(this);

        find(R.id.pc_shuffle).setOnClickListener(this);

        thumbNailImage.setOnItemClickListener(this);
        thumbNailImage.setOnItemSelectedListener(this);

        if (timeline instanceof VerticalSeekBar) {
            ((VerticalSeekBar) timeline).setOnSeekBarChangeListener(this);
        } else if (timeline instanceof SeekBar) {
            ((SeekBar) timeline).setOnSeekBarChangeListener(this);
        }
        // Zeroes the bar until a duration is known.
        disableSeekBar();

        // First, check if item pos for the gallery is included in the initial
        // Intent.
        int itemPosition = getIntent().getIntExtra("com.telmezo.ams.itemPosition", -1);
        // If not, check if it's saved from the last launch of this player.
        if (itemPosition == -1) {
            // Falls back to the index saved by save() on the last launch, then to 0.
            itemPosition = savedState.getInt("itemPosition", -1);
        }
        if (itemPosition == -1) {
            itemPosition = 0;
        }
        // Selects the item and shows its title, then soft-stops so that no leftover progress or
        // local player survives from a previous launch.
        setCurrentItem(itemPosition);
        updateVideoTitle(getCurrentItem());
        stop(true, udn);

        // Only items with source type 2 keep local mode; a null item leaves myPhone unchanged.
        if (getItem() != null && getItem().getSourceType() != 2) {
            myPhone = false;
        }

        // Photos have no timeline; in both branches the play overlay starts hidden.
        if (isPhoto()) {
            find(R.id.seek_bar_holder).setVisibility(View.GONE);
            playPause.setVisibility(View.GONE);
        } else {
            find(R.id.seek_bar_holder).setVisibility(View.VISIBLE);
            playPause.setVisibility(View.GONE);
        }

        // For photos and for channel code "yt", repeat and shuffle are hidden, and photos also
        // lose share. Extra-large layouts hide the holder containers and others hide the buttons,
        // each null-checked because a layout may lack the id.
        if (isPhoto()
                || (getItem() != null && getItem().getChannel() != null && "yt"
                        .equals(getItem().getChannel().getCode()))) {

            if (AmsApplication.isXLarge()) {
                if (isPhoto()) {
                    if (find(R.id.pc_share_holder) != null) {
                        find(R.id.pc_share_holder).setVisibility(View.INVISIBLE);
                    }
                }
                if (find(R.id.pc_repeat_holder) != null) {
                    find(R.id.pc_repeat_holder).setVisibility(View.INVISIBLE);
                }
                if (find(R.id.pc_shuffle_holder) != null) {
                    find(R.id.pc_shuffle_holder).setVisibility(View.INVISIBLE);
                }
            } else {
                if (isPhoto()) {
                    if (find(R.id.pc_share) != null) {
                        find(R.id.pc_share).setVisibility(View.INVISIBLE);
                    }
                }
                if (find(R.id.pc_repeat) != null) {
                    find(R.id.pc_repeat).setVisibility(View.INVISIBLE);
                }
                if (find(R.id.pc_shuffle) != null) {
                    find(R.id.pc_shuffle).setVisibility(View.INVISIBLE);
                }
            }
        }
        // Registers the server-removal listener; finishHim and onDestroy unregister it, and a
        // RemoteException here only skips registration.
        ISharingService service = AmsApplication.getApplication().getSharingService();
        if (service != null) {
            try {
                service.registerSharingListener(listener);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Shorthand for findViewById; returns null when the id is absent from the current layout.
     */
    private View find(int id) {
        return (View) findViewById(id);
    }

    /**
     * Updates the title on every selection. For photos, selecting a different index stops and
     * shows it at once, with mode -1 when moving back and 1 otherwise: from index 3, selecting 2
     * gives mode -1.
     */
    public void onItemSelected(AdapterView<?> list, View view, int position, long id) {

        updateVideoTitle(position);
        animation(true, true);

        if (isPhoto() && getCurrentItem() != position) {
            stop(true, udn);
            play(position, false, position < this.position ? -1 : 1, -1);
        }

    }

    /**
     * Leaves the title unchanged when the index is past the end of the adapter.
     */
    private void updateVideoTitle(int position) {
        ControllerItem item = getItem(position);
        if (item != null) {
            TextView title = (TextView) findViewById(R.id.thumbNailTitle);
            String t = getItem(position).getTitle();
            title.setText(t);
        }
    }

    protected boolean isMonitoring() {
        return monitoring;
    }

    protected void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    protected boolean isSeeking() {
        return seeking;
    }

    protected boolean isStateChanged() {
        return stateChanged;
    }

    protected void setStateChanged(boolean stateChanged) {
        this.stateChanged = stateChanged;
    }

    protected boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    protected int getVideoDuration() {
        return videoDuration;
    }

    /**
     * Keeps the seek bar maximum equal to the duration in seconds, so progress values read back in
     * SeekThread and the stop-tracking handlers are seconds.
     */
    protected void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
        if (timeline instanceof VerticalSeekBar) {
            ((VerticalSeekBar) timeline).setMax(videoDuration);
        } else if (timeline instanceof SeekBar) {
            ((SeekBar) timeline).setMax(videoDuration);
        }
    }

    protected View getSeekBar() {
        return timeline;
    }

    protected int getPreviousPosition() {
        return previousPosition;
    }

    protected void setPreviousPosition(int previousPosition) {
        this.previousPosition = previousPosition;
    }

    /**
     * Decides by the MIME type prefix "image"; false when there is no current item.
     */
    protected boolean isPhoto() {
        return getItem() == null ? false : getItem().getMediaType().startsWith("image");
    }

    public void onNothingSelected(AdapterView<?> list) {
    }

    /**
     * Handles taps on the gallery for non-photo items only. Tapping the current item shows the
     * play icon if it was playing, or flashes the joker image for 3000 ms if not, and then
     * reissues play. Tapping another item soft-stops and plays that one.
     */
    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        super.onItemClick(list, view, position, id);
        if (list.getId() == R.id.thumbNailImage && !isPhoto()) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(30);
            animation(false, false);
            if (position == getCurrentItem()) {
                if (isPlaying()) {
                    playPause.setImageResource(R.drawable.play_button_andro);
                    playPause.setVisibility(View.VISIBLE);
                } else {
                    playPause.setVisibility(View.GONE);
                    joker(3000);
                }
                play(getCurrentItem(), false, 0, -1);
            } else {
                stop(true, udn);
                play(position, false, 0, -1);
                playPause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the joker image only while the device panel is not visible. A positive duration hides
     * it again after that many milliseconds from a sleeping background thread; 0 leaves it shown.
     */
    private void joker(int duration) {
        View view = findViewById(R.id.vd_renderers);
        if (view == null || view.getVisibility() != View.VISIBLE) {
            playPause.setImageResource(R.drawable.joker);
            if (duration > 0) {
                playPause.setVisibility(View.VISIBLE);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(duration);
                        } catch (Exception e) {
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                playPause.setVisibility(View.GONE);
                            }
                        });
                    }
                }.start();
            } else {
                playPause.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Labels are in seconds, with the remaining time shown as a negative value: with a duration of
     * 300 and progress of 120, the end label becomes "-" plus the formatted 180.
     */
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
        ((TextView) find(R.id.timeline_start_time)).setText(Duration.format(progress, false));
        if (videoDuration > 0) {
            ((TextView) find(R.id.timeline_end_time)).setText("-"
                    + Duration.format(videoDuration - progress, false));
        }
    }

    /**
     * Refreshes lastActionTime so the panels stay up during the drag; seeking keeps onEverySecond
     * from moving the thumb under the finger.
     */
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        lastActionTime = SystemClock.elapsedRealtime();
        seeking = true;
    }

    /**
     * Locally the progress in seconds becomes milliseconds, so 90 seeks to 90000. Remotely
     * SeekThread sends the seek and clears seeking when done.
     */
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
        if (myPhone) {
            lastActionTime = SystemClock.elapsedRealtime();
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo(seekBar.getProgress() * 1000);
            }
            seeking = false;
        } else {
            new SeekThread().start();
        }
    }

    /**
     * Besides the labels, passing half the duration on a channel "yt" item publishes it to the
     * Facebook timeline, with the remaining seconds. With a duration of 200, progress 101 is the
     * first to trigger. The URL is recorded only when publishing reports success, so a failed
     * attempt is retried on later updates.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        ((TextView) find(R.id.timeline_start_time)).setText(Duration.format(progress, false));
        if (videoDuration > 0) {
            ((TextView) find(R.id.timeline_end_time)).setText("-"
                    + Duration.format(videoDuration - progress, false));
            if (progress > (videoDuration / 2)) {
                ControllerItem item = getItem();
                if (item != null && item.getChannel() != null
                        && item.getChannel().getCode().equals("yt")) {
                    
                    String ytId = item.getOriginalUrl();
                    if (!sharedUrls.contains(ytId)) {
                        if (FacebookUtil.publishOnTimeline(ytId,
                                videoDuration - progress)) {
                            sharedUrls.add(ytId);
                            Toast.makeText(this, "Video is shared on your Facebook timeline", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the vertical variant, it does not refresh lastActionTime.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        if (myPhone) {
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo(seekBar.getProgress() * 1000);
            }
            seeking = false;
        } else {
            new SeekThread().start();
        }
    }

    /**
     * The first switch gives a 30 ms vibration and refreshes the action time for the listed
     * buttons, and the second dispatches them. Other ids, such as the surface, match neither
     * switch.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pc_close:
            case R.id.pc_repeat:
            case R.id.pc_shuffle:
            case R.id.pc_share:
            case R.id.video_details_player:
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                lastActionTime = SystemClock.elapsedRealtime();
                break;
        }

        switch (v.getId()) {
            case R.id.pc_close:
                // Closing from the button sends stop and saves state, unless local mode overrides
                // saving inside finishHim.
                finishHim(true, true);
                break;
            case R.id.pc_repeat:
                toggleRepeat();
                break;
            case R.id.pc_shuffle:
                toggleShuffle();
                break;
            case R.id.pc_share:
                FacebookUtil.facebookShareDialog(getItem(), PlayerControllerActivity.this);
                break;
            case R.id.video_details_player:
                toggleDevicePanel();
                break;
        }
    }

    /**
     * Toggles local playback. Resuming must repost onEverySecond because that runnable stops
     * rescheduling itself once the player is not playing.
     */
    private void onSurfaceClicked() {
        if (mMediaPlayer != null) {
            lastActionTime = SystemClock.elapsedRealtime();
            if (mMediaPlayer.isPlaying()) {
                pauseOnMyPhone();
            } else {
                playPause.setVisibility(View.GONE);
                mMediaPlayer.start();
                find(R.id.surface).postDelayed(onEverySecond, 1000);
                setState(STATE_PLAYING);
            }
        }
    }

    /**
     * In landscape with hidden panels, the first tap only brings the panels back, and a second tap
     * pauses.
     */
    private void pauseOnMyPhone() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && find(R.id.top_panel).getVisibility() == View.GONE) {
            showPanels();
        } else {
            setState(STATE_PAUSED);
            playPause.setImageResource(R.drawable.play_button_andro);
            playPause.setVisibility(View.VISIBLE);
            mMediaPlayer.pause();
        }
    }

    private void animation(boolean toAppear, boolean onSlide) {
    }

    /**
     * Flips the mode, sets the matching icon and shows the on or off message through the shared
     * toast.
     */
    protected void toggleShuffle() {
        if (shuffle == SHUFFLE_OFF) {
            shuffle = SHUFFLE_ON;
        } else {
            shuffle = SHUFFLE_OFF;
        }
        String msg = null;
        if (shuffle == SHUFFLE_ON) {
            ((ImageView) find(R.id.pc_shuffle)).setImageResource(R.drawable.shuffle_active);
            msg = getS(R.string.rc_shuffle_on);
        } else {
            ((ImageView) find(R.id.pc_shuffle)).setImageResource(R.drawable.pc_shuffle_button);
            msg = getS(R.string.rc_shuffle_off);
        }
        updateShuffleIcon();
        if (msg != null) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon() {
        switch (shuffle) {
            case SHUFFLE_OFF:
                ((ImageView) find(R.id.pc_shuffle)).setImageResource(R.drawable.pc_shuffle_button);
                break;
            case SHUFFLE_ON:
                ((ImageView) find(R.id.pc_shuffle)).setImageResource(R.drawable.shuffle_active);
                break;
        }
    }

    /**
     * Advances the repeat cycle and announces the new mode; the default path leaves msg null, so
     * no toast appears for an unexpected value.
     */
    protected void toggleRepeat() {
        String msg = null;

        switch (repeat) {
            case REPEAT_OFF:
                repeat = REPEAT_ALL;
                msg = getS(R.string.rc_repeat_on);
                break;
            case REPEAT_ALL:
                repeat = REPEAT_TRACK;
                msg = getS(R.string.rc_repeat_current);
                break;
            case REPEAT_TRACK:
                repeat = REPEAT_OFF;
                msg = getS(R.string.rc_repeat_off);
                break;
        }
        updateRepeatIcon();
        if (msg != null) {
            showToast(msg);
        }
    }

    private void updateRepeatIcon() {
        switch (repeat) {
            case REPEAT_OFF:
                ((ImageView) find(R.id.pc_repeat)).setImageResource(R.drawable.repeat);
                break;
            case REPEAT_ALL:
                ((ImageView) find(R.id.pc_repeat)).setImageResource(R.drawable.repeat_active);
                break;
            case REPEAT_TRACK:
                ((ImageView) find(R.id.pc_repeat)).setImageResource(R.drawable.repeat_1_active);
                break;
        }
    }

    /**
     * Ends the screen with an error when the gallery is empty or the item is missing. Otherwise
     * one wrap step is applied, so with 5 items, 5 becomes 0 and -1 becomes 4. Local mode ignores
     * mode and seekPosition and replays from the start.
     */
    protected void play(int position, boolean startSlideShow, int mode, int seekPosition) {
        int size = getSize();
        if (size == 0) {
            showToast(getS(R.string.error_msg));
            finishHim(true, false);
        } else {
            if (position >= size) {
                position = 0;
            }
            if (position < 0) {
                position = size - 1;
            }
            ControllerItem item = getItem(position);
            if (item == null) {
                showToast(getS(R.string.error_msg));
                finishHim(true, false);
            } else {
                String nodeId = item.getNodeId();
                setCurrentItem(position);

                if (myPhone) {
                    playOnMyPhone(-1);
                } else {
                    play(nodeId, startSlideShow, mode, seekPosition);
                }
            }
        }
    }

    /**
     * Moves the gallery selection and the position field together, since getItem() reads the
     * field, not the gallery.
     */
    private void setCurrentItem(int position) {
        Gallery lv = (Gallery) findViewById(R.id.thumbNailImage);
        lv.setSelection(position);
        this.position = position;
    }

    private int getCurrentItem() {
        return position;
    }

    /**
     * Synchronized with setBusy so that a value written on another thread is seen here.
     */
    private synchronized boolean isBusy() {
        return busy;
    }

    protected synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Ignored while a previous command is still marked busy. It resets the per-play counters and
     * starts PlayCommandThread with the node id, mode and seek position.
     */
    private void play(String nodeId, boolean startSlideShow, int mode, int seekPosition) {
        if (!isBusy()) {
            setBusy(true);
            stateChanged = false;
            previousPosition = 0;
            monitoring = true;

            new PlayCommandThread(this, nodeId, mode, seekPosition).start();
        }
    }

    /**
     * Looks up the renderers list entry whose UDN matches the current one and returns its label,
     * or "player" when none matches.
     */
    protected String getRendererName() {
        ListView listView = (ListView) findViewById(R.id.renderers);
        String text = "player";
        for (int i = 0; i < listView.getCount(); i++) {
            IconedListItem item = (IconedListItem) listView.getItemAtPosition(i);
            if (item != null && item.udn != null && item.udn.equals(udn)) {
                text = item.text;
                break;
            }
        }
        return text;
    }

    // Returns a list of items available in the current gallery.
    // If a single item is passed via an Intent, return that single item.
    private List<ControllerItem> getAdapterData() {
        // Stays empty when the sharing service is absent; on a RemoteException the error is logged
        // and whatever was gathered so far is returned.
        List<ControllerItem> data = new ArrayList<ControllerItem>();
        try {
            if (AmsApplication.getApplication().getSharingService() != null) {
                if (getIntent().getBooleanExtra("com.telmezo.ams.singleItem", false)) {
                    data.add(AmsApplication
                            .getApplication()
                            .getSharingService()
                            .getItem(getIntent().getStringExtra("com.telmezo.ams.itemId")));
                } else {
                    // An intent container wins over the saved one, so a new launch into a
                    // different container is not overridden by stale state.
                    containerId = getIntent().getStringExtra("com.telmezo.ams.containerId");
                    if (containerId == null) {
                        containerId = savedState.getString("containerId");
                    }
                    ControllerItem[] items = AmsApplication.getApplication().getSharingService()
                            .getItemsById(containerId, true);
                    for (ControllerItem item : items) {
                        data.add(item);
                    }

                }
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Error getting items: " + e.getMessage());
        }
        return data;
    }

    /**
     * Enables the seek bar and restarts the thread updating remote control progress.
     * 
     */
    protected void updateSeekBar(int seekPosition) {
        // Does nothing for photos. Enabling is posted to the UI thread because callers may be on a
        // worker thread. The old updater is interrupted before the static slot is replaced.
        if (!isPhoto()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    timeline.setEnabled(true);
                }
            });
            if (seekBarUpdater != null) {
                seekBarUpdater.interrupt();
            }
            seekBarUpdater = new SeekBarUpdaterThread(this, seekPosition);
            seekBarUpdater.start();
        }
    }

    private PowerManager.WakeLock wakeLock;

    /**
     * Runs on the UI thread through postDelayed on the surface container. In landscape it hides
     * the panels after more than 3000 ms without action, unless the device panel is shown or a
     * seek is in progress: an action at 10000 ms and a tick at 13500 ms hides them. While the
     * player runs, it sets the progress in seconds and reposts itself; once the player stops or is
     * released, ticking ends until something reposts it.
     */
    private Runnable onEverySecond = new Runnable() {
        public void run() {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (lastActionTime > 0 && SystemClock.elapsedRealtime() - lastActionTime > 3000
                        && find(R.id.vd_renderers).getVisibility() == View.GONE && !seeking) {
                    clearPanels();
                }
            }
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                View timeline;
                // The bar is looked up again on each tick by the current orientation, not taken
                // from the field.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    timeline = find(R.id.pc_seek_bar_v);
                } else {
                    timeline = find(R.id.pc_seek_bar);
                }
                if (!seeking) {
                    if (timeline instanceof VerticalSeekBar) {
                        ((VerticalSeekBar) timeline).setProgress(mMediaPlayer.getCurrentPosition() / 1000);
                    } else if (timeline instanceof SeekBar) {
                        ((SeekBar) timeline).setProgress(mMediaPlayer.getCurrentPosition() / 1000);
                    }

                }
                find(R.id.surface).postDelayed(onEverySecond, 1000);
            }
        }

    };
    /**
     * Single reused toast, so rapid messages replace its text instead of queueing behind each
     * other.
     */
    private Toast rcToast;

    /**
     * Waits timeout milliseconds off the UI thread, then acts only if still playing: a channel
     * "yt" item only has its seek bar disabled, and any other item advances through next(false) on
     * the UI thread. An interrupt only ends the sleep early; the state check still runs.
     */
    protected void nextFromUIThread(int timeout) {
        next = new Thread() {
            public void run() {
                if (timeout > 0) {
                    try {
                        Thread.sleep(timeout);
                    } catch (Exception e) {

                    }
                }
                if (state == STATE_PLAYING) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (getItem().getChannel() != null
                                    && "yt".equals(getItem().getChannel().getCode())) {
                                disableSeekBar();
                            } else {
                                next(false);
                            }
                        }
                    });
                }

            }
        };
        next.start();
    }

    /**
     * Null messages are ignored.
     */
    protected void showToast(String msg) {
        if (msg != null) {
            if (rcToast != null) {
                rcToast.setText(msg);
            } else {
                rcToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            }
            rcToast.show();
        }
    }

    /**
     * At the last item with shuffle and repeat both off, a forced call only toasts and a natural
     * end stops. Otherwise the next index is current + 1, wrapped by play(int, ...), so index 4 of
     * 5 goes to 0 under REPEAT_ALL. REPEAT_TRACK takes precedence over shuffle.
     */
    protected void next(boolean forced) {
        if (shuffle == SHUFFLE_OFF && repeat == REPEAT_OFF && isLast()) {
            if (forced) {
                showToast(getS(R.string.rc_no_next));
            } else {
                stop(true, udn);
            }
        } else {
            int nextPosition = getCurrentItem() + 1;

            if (repeat == REPEAT_TRACK) {
                nextPosition = getCurrentItem();
            } else if (shuffle == SHUFFLE_ON) {
                nextPosition = CommonUtil.nextRandom(getCurrentItem(), getSize());
            }
            stop(true, udn);
            disableSeekBar();
            play(nextPosition, false, 1, -1);
        }
    }

    /**
     * A soft stop resets local state only. A stop command goes to the renderer only when soft is
     * false and the udn argument, which shadows the inherited field, is non-null. Local mode
     * releases the player and swaps the surface back to the gallery and ad.
     */
    protected void stop(boolean soft, String udn) {
        setState(STATE_STOPPED);
        videoDuration = 0;

        if (myPhone) {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
            releaseMediaPlayer();
            doCleanUp();
            find(R.id.thumbNailImage).setVisibility(View.VISIBLE);
            find(R.id.ad).setVisibility(View.VISIBLE);
            find(R.id.surface).setVisibility(View.GONE);
        } else {
            if (seekBarUpdater != null) {
                seekBarUpdater.interrupt();
            }
            seeking = false;
            if (!soft && udn != null) {
                try {
                    AmsApplication.getApplication().getSharingService().stop(udn);
                } catch (Exception e) {
                    Log.w(TAG, "error: " + e.getMessage(), e);
                }
            }
        }

    }

    private String getS(int resId) {
        return getString(resId);
    }

    /**
     * Compares against the adapter count, so with an empty adapter the count minus 1 is -1 and
     * only index -1 counts as last.
     */
    private boolean isLast() {
        int nowplaying = getCurrentItem();
        int playlistSize = 0;
        Gallery lv = (Gallery) find(R.id.thumbNailImage);
        if (lv.getAdapter() != null) {
            playlistSize = lv.getAdapter().getCount();
        }
        if (nowplaying == (playlistSize - 1)) {
            return true;
        }
        return false;
    }

    private int getSize() {
        return ((Gallery) find(R.id.thumbNailImage)).getCount();
    }

    protected String getUDN() {
        return udn;
    }

    protected int getState() {
        return state;
    }

    /**
     * Entering the stopped state also resets the seek bar; other states leave it untouched.
     */
    protected void setState(int newState) {
        state = newState;
        if (newState == STATE_STOPPED) {
            disableSeekBar();
        }
    }

    /**
     * Zero maximum and progress keep the bar inert. The end label shows the item's own duration
     * when it is positive, and "00:00" otherwise.
     */
    private void disableSeekBar() {
        if (timeline instanceof VerticalSeekBar) {
            ((VerticalSeekBar) timeline).setProgress(0);
            ((VerticalSeekBar) timeline).setMax(0);
        } else if (timeline instanceof SeekBar) {
            ((SeekBar) timeline).setProgress(0);
            ((SeekBar) timeline).setMax(0);
        }
        timeline.setEnabled(false);
        if (getItem() != null && getItem().getDuration() > 0) {
            ((TextView) find(R.id.timeline_end_time)).setText("-"
                    + Duration.format(getItem().getDuration(), false));
        } else {
            ((TextView) find(R.id.timeline_end_time)).setText("00:00");
        }
    }

    /**
     * Synchronized so that threads outside the UI see the state last written by setState.
     */
    protected synchronized boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    protected synchronized boolean isPaused() {
        return state == STATE_PAUSED;
    }

    protected synchronized boolean isStopped() {
        return state == STATE_STOPPED;
    }

    @Override
    protected ControllerItem getItem() {
        int nowplaying = getCurrentItem();
        return getItem(nowplaying);
    }

    /**
     * Returns null when there is no adapter or the index is at or past its count; callers pass
     * non-negative indexes, since only the upper bound is checked.
     */
    protected ControllerItem getItem(int position) {
        ListAdapter adapter = (ListAdapter) ((Gallery) find(R.id.thumbNailImage)).getAdapter();
        return (adapter != null && adapter.getCount() > position) ? (ControllerItem) adapter
                .getItem(position)
                : null;
    }

    /**
     * Skipped while finishing or while a dialog is already up, and posted to the UI thread so
     * worker threads can call it; cancelling routes through hideProgress.
     */
    protected void showProgress(final String message) {
        if (!isFinishing() && (progressDialog == null || !progressDialog.isShowing())) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        progressDialog = ProgressDialog.show(PlayerControllerActivity.this, "",
                                message, true);
                        progressDialog.setCancelable(true);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                hideProgress();
                            }
                        });
                    } catch (Exception ex) {
                        Log.w(TAG, "error: ", ex);
                    }
                }
            });
        }
    }

    /**
     * Dismissal is posted to the UI thread, and any exception is only logged.
     */
    protected void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        Log.w("RemoteControl", "error: " + ex.getMessage(), ex);
                    }
                }
            });
        }
    }

    /**
     * Local mode never saves. Saving must happen before shutdown and fatality, because save()
     * reads the player position that fatality releases.
     */
    protected void finishHim(boolean sendStop, boolean saveState) {
        if (myPhone) {
            saveState = false;
        }
        if (saveState) {
            save();
        }
        shutdown(sendStop, saveState);

        ISharingService service = AmsApplication.getApplication().getSharingService();
        if (service != null) {
            try {
                service.unregisterSharingListener(listener);
            } catch (RemoteException e) {
            }
        }
        fatality();
    }

    /**
     * When saving, the remote updater is not interrupted but has nextPerformed set, so isActive()
     * can still report it. A stop goes to the renderer on a background thread only when not
     * playing or for a photo: closing during remote video playback sends nothing, and the renderer
     * keeps playing.
     */
    private void shutdown(boolean sendStop, boolean saveState) {
        if (!saveState) {
            if (seekBarUpdater != null) {
                seekBarUpdater.interrupt();
            }
        } else if (seekBarUpdater != null) {
            seekBarUpdater.nextPerformed = true;
        }
        if (videoPrepare != null) {
            videoPrepare.interrupt();
        }
        if (next != null) {
            next.interrupt();
        }

        if (sendStop) {
            if (state != STATE_PLAYING || isPhoto()) {
                new Thread() {
                    public void run() {
                        try {
                            AmsApplication.getApplication().getSharingService()
                                    .stop(DeviceSelectorActivity.udn);
                        } catch (Throwable t) {
                            Log.w(TAG, "error: " + t.getMessage(), t);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Static reset usable from other screens: drops the saved bundle so the next launch starts
     * fresh, and interrupts any running updater.
     */
    public static void clearState() {
        savedState = new Bundle();
        if (seekBarUpdater != null) {
            seekBarUpdater.interrupt();
        }
    }

    /**
     * Final teardown shared by every close path: releases the wake lock if held, closes the
     * gallery adapter, logs the Flurry view events, releases the local player and finishes.
     */
    private void fatality() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        ((VideoItemsGalleryAdapter) ((Gallery) find(R.id.thumbNailImage)).getAdapter()).close();
        FlurryAgent.endTimedEvent("Show Player View");
        FlurryAgent.logEvent("Hide Player View");

        releaseMediaPlayer();
        doCleanUp();
        finish();
    }

    /**
     * A finger lift shuts the volume executor down abruptly, cancelling queued volume steps so the
     * volume stops changing when the drag ends; onScroll creates a new one on the next drag.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP && threadPool != null
                && !threadPool.isShutdown() && !threadPool.isTerminated()) {
            threadPool.shutdownNow();
        }
        return detector.onTouchEvent(event);
    }

    /**
     * Remote mode only: shows the joker image with no timeout and records the starting selection
     * for onFling; returning false leaves the gesture to other handlers.
     */
    public boolean onDown(MotionEvent e) {
        if (!myPhone) {
            joker(0);
            Gallery gallery = (Gallery) find(R.id.thumbNailImage);
            startPos = ((int) gallery.getSelectedItemPosition());
        }
        return false;
    }

    /**
     * Swiping left moves to startPos + 1 and swiping right to startPos - 1, with a toast at either
     * end: from x 200 to x 100 at -800 px/s is a left swipe. On lift, photos hide the overlay; for
     * video it stays hidden only when the selection is the current, unpaused item. Any exception
     * is logged and the event reported unhandled.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        if (!myPhone) {
            Gallery gallery = (Gallery) find(R.id.thumbNailImage);
            try {
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Fling left
                    if (startPos != (gallery.getCount() - 1)) {
                        gallery.setSelection(startPos + 1, true);
                    } else {
                        showToast(getS(R.string.rc_no_next));
                    }
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Fling right
                    if (startPos != 0) {
                        gallery.setSelection(startPos - 1, true);
                    } else {
                        showToast(getS(R.string.rc_no_previous));
                    }
                }
                if (e2.getAction() == MotionEvent.ACTION_UP) {
                    if (isPhoto()) {
                        playPause.setVisibility(View.GONE);
                    } else {
                        int position = gallery.getSelectedItemPosition();
                        if (getCurrentItem() == position && !isPaused()) {
                            playPause.setVisibility(View.GONE);
                        } else {
                            playPause.setVisibility(View.VISIBLE);
                            playPause.setImageResource(R.drawable.play_button_andro);
                        }
                    }
                }
                result = true;
            } catch (Exception e) {
                Log.e(TAG, "There was an error processing the Fling event:" + e.getMessage(), e);
            }
        }
        return result;
    }

    public void onLongPress(MotionEvent e) {

    }

    /**
     * Vertical travel under 40 pixels from the gesture start is left to the gallery in remote
     * mode. Larger moves with under 2 pixels of horizontal change step the volume by |distanceY| /
     * 3, at least 1: a distanceY of -10 gives 3, and 2 gives 1. A negative distanceY, the finger
     * moving down, lowers the volume.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result = true;
        if (Math.abs(e1.getRawY() - e2.getRawY()) < 40) {
            if (!myPhone) {
                result = false;
            }
        } else {
            if (threadPool == null || threadPool.isShutdown()) {
                threadPool = Executors.newFixedThreadPool(1);
            }

            int volumeByDistance = ((int) Math.abs(distanceY)) / 3;
            if (volumeByDistance < 1) {
                volumeByDistance = 1;
            }
            if (Math.abs(distanceX) < 2) {
                if (distanceY < 0) {
                    // On a change of direction, the executor is replaced so that steps queued for
                    // the old direction are discarded.
                    if (stopVolumeUp) {
                        threadPool.shutdownNow();
                        threadPool = null;
                        System.gc();
                        threadPool = Executors.newFixedThreadPool(1);
                        stopVolumeUp = false;
                    }
                    stopVolumeDown = true;
                    volumeDown(volumeByDistance);
                } else {
                    if (stopVolumeDown) {
                        threadPool.shutdownNow();
                        threadPool = null;
                        System.gc();
                        threadPool = Executors.newFixedThreadPool(1);
                        stopVolumeDown = false;
                    }
                    stopVolumeUp = true;
                    volumeUp(volumeByDistance);
                }
            } else {
                if (!myPhone) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Locally, raises the music stream clamped to its maximum and shows the system volume UI.
     * Remotely, the step runs on the executor, and the renderer's reply is shown as a toast on the
     * UI thread.
     */
    protected void volumeUp(final int volumeByDistance) {
        if (myPhone) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            int index = Math.min(currentVolume + volumeByDistance,
                    audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_SHOW_UI);
        } else {
            if (threadPool == null || threadPool.isShutdown()) {
                threadPool = Executors.newFixedThreadPool(1);
            }
            threadPool.submit(new Runnable() {
                public void run() {
                    try {
                        String udn = getUDN();
                        if (udn != null) {
                            final int result = AmsApplication.getApplication().getSharingService()
                                    .volumeUp(udn, volumeByDistance);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    updateVolumeToast(result);
                                }

                            });
                        }
                    } catch (RemoteException e) {
                        Log.w(TAG, "error: " + e.getMessage(), e);
                    }
                }
            });
        }
    }

    /**
     * Mirror of volumeUp: the local volume is clamped at 0, and remote steps go through the same
     * executor.
     */
    protected void volumeDown(final int volumeByDistance) {
        if (myPhone) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int index = Math.max(currentVolume - volumeByDistance, 0);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_SHOW_UI);
        } else {
            if (threadPool == null || threadPool.isShutdown()) {
                threadPool = Executors.newFixedThreadPool(1);
            }
            threadPool.submit(new Runnable() {
                public void run() {
                    try {
                        String udn = getUDN();
                        if (udn != null) {
                            final int result = AmsApplication.getApplication().getSharingService()
                                    .volumeDown(udn, volumeByDistance);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    updateVolumeToast(result);
                                }
                            });
                        }
                    } catch (RemoteException e) {
                        Log.w(TAG, "error: " + e.getMessage(), e);
                    }
                }
            });
        }
    }

    /**
     * A result of -1 is reported as volume not available; any other value is shown as the new
     * volume level.
     */
    private void updateVolumeToast(int result) {
        String msg;
        if (result == -1) {
            msg = getS(R.string.rc_volume_na);
        } else {
            msg = getS(R.string.rc_volume) + " " + result;
        }
        showToast(msg);
    }

    public void onShowPress(MotionEvent e) {
    }

    /**
     * Only local mode treats a single tap as play/pause; in remote mode the tap is left unhandled.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        boolean result = false;
        if (myPhone) {
            onSurfaceClicked();
            result = true;
        }
        return result;
    }

    /**
     * A graceful shutdown lets already-queued volume steps finish; onResume or the next volume
     * action creates a new executor.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }
    }

    /**
     * Repeats the wake lock release and listener removal from the close path; the isHeld check
     * makes a second release a no-op.
     */
    @Override
    protected void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        ISharingService service = AmsApplication.getApplication().getSharingService();
        if (service != null) {
            try {
                service.unregisterSharingListener(listener);
            } catch (RemoteException e) {
            }
        }
        super.onDestroy();
    }

    /**
     * Every key refreshes the action time. In remote mode the volume keys send one step and are
     * consumed, while locally they return false so the platform changes the volume. Back hides the
     * landscape panels while local video plays with them visible, and otherwise closes with state
     * saved.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        lastActionTime = SystemClock.elapsedRealtime();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (!myPhone) {
                volumeUp(1);
                result = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!myPhone) {
                volumeDown(1);
                result = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && find(R.id.top_panel) != null && mMediaPlayer != null
                    && find(R.id.top_panel).getVisibility() == View.VISIBLE
                    && mMediaPlayer.isPlaying()) {
                clearPanels();
                result = true;
            } else {
                finishHim(true, true);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returning from the external player launched for PLAY_ON_MY_PHONE closes this screen without
     * saving.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLAY_ON_MY_PHONE) {
            finishHim(true, false);
        }
    }

    /**
     * Compares the ids of the previous and current device selections kept by the superclass.
     */
    private boolean isDeviceChanged() {
        return previousItem != null && selectedItem.id != previousItem.id;
    }

    /**
     * Captures the current offset in seconds, from the local player or the updater, then
     * hard-stops the old device, the previous one if the selection changed. Id -4 plays locally;
     * ids -3 to -1 go to the special-player handler; any other id replays remotely from that
     * offset. Leaving local playback at 65400 ms passes 65.
     */
    @Override
    protected void deviceSelected(IconedListItem item) {
        int pos = -1;
        if (myPhone) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                pos = mMediaPlayer.getCurrentPosition() / 1000;
            }
        } else {
            if (seekBarUpdater != null) {
                pos = seekBarUpdater.getCurrentPosition();
            }
        }
        if (isDeviceChanged()) {
            stop(false, previousItem.udn);
        } else {
            stop(false, selectedItem.udn);
        }
        if (item.id == -4) {
            handleMyPhone(getItem(), PLAY_ON_MY_PHONE, pos);
        } else {
            myPhone = false;
            if (item.id > -4 && item.id < 0) {
                handleSpecialPlayer(getItem(), item.id);
            } else {
                showPanels();
                play(getCurrentItem(), false, 0, pos);
            }
        }

    }

    /**
     * Falls back to in-screen playback whenever the superclass does not take the item, and always
     * reports the request as handled.
     */
    @Override
    protected boolean handleMyPhone(ControllerItem selectedItem, int requestCode, int pos) {
        if (!super.handleMyPhone(selectedItem, requestCode, pos)) {
            playOnMyPhone(pos);
        }
        return true;
    }

    /**
     * Converts the offset from seconds to milliseconds, so 65 becomes 65000 while -1 stays -1. It
     * then swaps the gallery and ad for the surface and starts at once only if the surface already
     * exists.
     */
    private void playOnMyPhone(int pos) {
        myPhone = true;
        mVideoPosition = pos == -1 ? -1 : pos * 1000;
        find(R.id.thumbNailImage).setVisibility(View.GONE);
        updateVideoTitle(getCurrentItem());
        find(R.id.ad).setVisibility(View.GONE);
        find(R.id.surface).setVisibility(View.VISIBLE);
        if (mSurfaceCreated) {
            playVideo();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * playVideo runs before the flag is set; the flag is what playOnMyPhone and restore() check
     * later.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        playVideo();
        mSurfaceCreated = true;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
    }

    /**
     * Landscape only. Zeroing lastActionTime stops onEverySecond from re-hiding the panels until
     * the next action sets it again.
     */
    private void clearPanels() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && find(R.id.top_panel) != null && find(R.id.bottom_panel) != null) {
            lastActionTime = 0;
            (find(R.id.top_panel)).setVisibility(View.GONE);
            (find(R.id.bottom_panel)).setVisibility(View.GONE);
            (find(R.id.thumbNailTitle)).setVisibility(View.GONE);
        }
    }

    /**
     * Landscape only; refreshing lastActionTime restarts the 3000 ms auto-hide countdown.
     */
    private void showPanels() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && find(R.id.top_panel) != null && find(R.id.bottom_panel) != null) {
            lastActionTime = SystemClock.elapsedRealtime();
            (find(R.id.top_panel)).setVisibility(View.VISIBLE);
            (find(R.id.bottom_panel)).setVisibility(View.VISIBLE);
            (find(R.id.thumbNailTitle)).setVisibility(View.VISIBLE);
        }
    }

    /** The video can't be played: OK closes the player. */
    private void showFormatError() {
        // Non-cancelable, so only OK dismisses it, and that closes the screen without saving.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_video_format))
                .setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finishHim(true, false);
                            }
                        }).setCancelable(false).show();
    }

    /**
     * Prefers a direct link starting with "http", reporting that playback through RemoteGateway,
     * and otherwise uses the item's resource. Preparation blocks, so it runs on videoPrepare, and
     * playback starts later from onPrepared and onVideoSizeChanged. With no current item, the
     * format error is shown at once.
     */
    private void playVideo() {
        doCleanUp();
        final ControllerItem selectedItem = getItem();
        if (selectedItem == null) {
            showFormatError();
            return;
        }

        String path;
        if (selectedItem.getDirectLink() != null && selectedItem.getDirectLink().startsWith("http")) {
            path = selectedItem.getDirectLink();
            RemoteGateway.reportPlayback(selectedItem);
        } else {
            path = selectedItem.getResource();
        }

        // Modal wait dialog dismissed by the prepare thread on both success and failure.
        final ProgressDialog pg = ProgressDialog.show(this, "", getS(R.string.please_wait), true);
        pg.setCancelable(true);
        SurfaceView mPreview = (SurfaceView) findViewById(R.id.surface1);
        SurfaceHolder holder = mPreview.getHolder();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDisplay(holder);

        mMediaPlayer.setScreenOnWhilePlaying(true);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        playPause.setVisibility(View.GONE);

        final String s = path;
        // Captured so the error path can tell whether this player is still the current one.
        final MediaPlayer player = mMediaPlayer;
        videoPrepare = new Thread() {
            @Override
            public void run() {
                try {
                    mMediaPlayer.setDataSource(s);
                    mMediaPlayer.prepare();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (pg != null && pg.isShowing()) {
                                pg.dismiss();
                            }
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (pg != null && pg.isShowing()) {
                                pg.dismiss();
                            }
                            showFormatError();
                        }
                    });
                } catch (Throwable t) {
                    Log.w(TAG, "warning: " + t.getMessage());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (pg != null && pg.isShowing()) {
                                pg.dismiss();
                            }
                            // A failure other than an IOException raises the dialog only if this
                            // player is still current and the screen is not finishing, so a player
                            // replaced or released meanwhile fails silently.
                            if (player == mMediaPlayer && !isFinishing()) {
                                showFormatError();
                            }
                        }
                    });
                }
            }
        };
        videoPrepare.start();

    }

    /**
     * Resets the size and readiness flags so that a new player must report both again before
     * playback starts.
     */
    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * A finished local video is a natural end: next(false) stops at the last item instead of
     * toasting.
     */
    public void onCompletion(MediaPlayer mp) {
        next(false);

    }

    public void onPrepared(MediaPlayer mediaplayer) {
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }

    /**
     * Zero sizes are ignored so that playback waits for real dimensions.
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }

    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Fits the surface, starts the player, enables the seek bar with the duration in seconds and
     * starts the per-second ticks. It then seeks to any restored offset and refreshes the action
     * time so the panels stay up for another 3000 ms.
     */
    private void startVideoPlayback() {
        updateSize();
        mMediaPlayer.start();
        timeline.setEnabled(true);
        setVideoDuration(mMediaPlayer.getDuration() / 1000);
        find(R.id.surface).postDelayed(onEverySecond, 1000);
        if (mVideoPosition != -1) {
            mMediaPlayer.seekTo(mVideoPosition);
        }
        lastActionTime = SystemClock.elapsedRealtime();
    }

    /**
     * Fits the video inside the gallery frame while keeping its aspect ratio. Given a 1280x720
     * frame, a 640x480 video gets 960x720, and a 1920x800 video gets 1280x533 after integer
     * division. An equal ratio keeps the frame size.
     */
    private void updateSize() {
        LinearLayout v = (LinearLayout) findViewById(R.id.surface);
        FrameLayout frameLayout = (FrameLayout) find(R.id.gallery);
        int pVideoWidth = frameLayout.getMeasuredWidth();
        int pVideoHeight = frameLayout.getMeasuredHeight();
        int videoWidth = mVideoWidth;
        int videoHeight = mVideoHeight;
        double ratio = videoWidth / (double) videoHeight;
        if (ratio > (pVideoWidth / (double) pVideoHeight)) {
            pVideoHeight = (pVideoWidth * videoHeight) / videoWidth;
        } else if (ratio < (pVideoWidth / (double) pVideoHeight)) {
            pVideoWidth = (videoWidth * pVideoHeight) / videoHeight;
        }
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(pVideoWidth, pVideoHeight);
        fl.gravity = Gravity.CENTER;
        v.setLayoutParams(fl);
    }

    /**
     * Sends the seek command for the current renderer to the sharing service.
     * 
     */
    private class SeekThread extends Thread {
        /**
         * Reads the bar's progress in seconds and sends it to the current renderer; any failure is
         * only logged, and seeking is cleared either way so the updates resume.
         */
        @Override
        public void run() {
            try {
                int position = 0;
                if (timeline instanceof VerticalSeekBar) {
                    position = ((VerticalSeekBar) timeline).getProgress();
                } else if (timeline instanceof SeekBar) {
                    position = ((SeekBar) timeline).getProgress();
                }
                AmsApplication.getApplication().getSharingService().seek(getUDN(), position);
            } catch (Exception e) {
                Log.w(TAG, "error: " + e.getMessage(), e);
            }
            seeking = false;
        }
    }
}
