/*
 * Base class for the app's screens that locks orientation, manages a shared "Now playing" button
 * and launches the player screen. While a remote player is active, onResume shows the button and
 * starts a background thread. That thread polls the player's position every 500 ms and posts text
 * updates to the UI thread, and onPause interrupts it. When the player stops, the thread hides the
 * button through hideButton, whose behaviour depends on the screen type. updateNowPlaying asks the
 * sharing service for the Now playing container and passes its ID to startController, which picks
 * the player class by device size and puts item, position and container into the intent.
 */
package com.telmezo.ams.ui;

import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.player.PlayerActivity;
import com.telmezo.ams.player.RemotePlayer;
import com.telmezo.ams.service.ISharingService;
import com.telmezo.ams.ui.view.MarqueeViewSingle;
import com.telmezo.ams.ui.xlarge.PlayerControllerActivityXLarge;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.Duration;
import com.flurry.android.FlurryAgent;

public abstract class AmsActivity extends FragmentActivity  {

    /**
     * Created in onCreate on the UI thread, so runnables posted through getHandler run there.
     */
    private Handler handler;
    /**
     * A new thread is created on each resume and replaces this field; only the latest one is
     * interrupted in onPause.
     */
    private Thread nowPlayingMonitor;
    
       
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (AmsApplication.isXLarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);        
        } else {
            // Allow both orientations for player activity but lock orientation for all others
            if (!getClass().equals(PlayerActivity.class)) {
                // getClass().equals matches PlayerActivity exactly, so its subclasses are still
                // locked to portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
            }
        }
        handler = new Handler();
    }
    
    protected void initNowPlayingButton() {
        if (findViewById(R.id.now_playing) != null) {
            findViewById(R.id.now_playing).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // -1 makes resumeController use startActivity rather than
                    // startActivityForResult.
                    resumeController(-1);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Screens without the button skip all now-playing handling, including the monitor thread.
        if (findViewById(R.id.now_playing) == null) {
            return;
        }

        if (RemotePlayer.isActive()) {
            if (AmsApplication.isXLarge()) {
                Button button = (Button)findViewById(R.id.now_playing);
                showButton(button);
            } else {
                MarqueeViewSingle button = (MarqueeViewSingle)findViewById(R.id.now_playing);
                // Index 0 holds the position and index 1 the duration; the time suffix is added
                // only when both are positive.
                int[] curPos = RemotePlayer.getLastPosition();
                int position = curPos[0];
                int duration = curPos[1];
                StringBuilder nowPlayingText = new StringBuilder(RemotePlayer.getNowPlayingTitle());
                if (position > 0 && duration > 0) {
                    nowPlayingText.append(" ("+Duration.format(position, false)+"/"+Duration.format(duration, false)+")");
                }
                button.setText1(nowPlayingText.toString());
                button.setVisibility(View.VISIBLE);
                button.startMarquee();
            }

            // The loop ends when the player becomes inactive, and the button is then hidden. An
            // interrupt during sleep returns at once without hiding the button, so it stays as
            // last shown.
            nowPlayingMonitor = new Thread() {
                public void run() {
                    while(RemotePlayer.isActive()) {
                        int[] curPos = RemotePlayer.getLastPosition();
                        int position = curPos[0];
                        int duration = curPos[1];
                        if ( position > 0 && duration > 0) {
                            // Final so the UI runnable can capture it.
                            final String time = " ("+Duration.format(position, false)+"/"+Duration.format(duration, false)+")";

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (AmsApplication.isXLarge()) {
                                        Button button = (Button)findViewById(R.id.now_playing);
                                        // On large screens the button shows the fixed now-playing
                                        // label plus the time; on other screens the runnable reads
                                        // the position again and shows the title instead.
                                        button.setText(getString(R.string.lstr_now_playing_button) + time);
                                    } else {
                                        MarqueeViewSingle button = (MarqueeViewSingle)findViewById(R.id.now_playing);
                                        
                                        int[] curPos = RemotePlayer.getLastPosition();
                                        int position = curPos[0];
                                        int duration = curPos[1];
                                        StringBuilder nowPlayingText = new StringBuilder(RemotePlayer.getNowPlayingTitle());
                                        if (position > 0 && duration > 0) {
                                            nowPlayingText.append(" ("+Duration.format(position, false)+"/"+Duration.format(duration, false)+")");
                                        }
                                        button.setText1(nowPlayingText.toString());
                                    }
                                }

                            });
                        }
                        try {
                            // The 500 ms pause sets how often the button text refreshes.
                            Thread.sleep(500);
                        } catch(Exception e) {
                            return;
                        }
                    }
                    
                    // Views may only be changed on the UI thread, so hiding is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AmsApplication.isXLarge()) {
                                Button button = (Button)findViewById(R.id.now_playing);
                                hideButton(button);
                            } else {
                                MarqueeViewSingle button = (MarqueeViewSingle)findViewById(R.id.now_playing);
                                hideButton(button);
                            }
                        }

                    });
                };
            };
            
            nowPlayingMonitor.start();
            
        } else {
            hideButton(findViewById(R.id.now_playing));
        }
    }
    
    /**
     * Hide button depending on the parent activity and device type
     * @param v button to hide
     */
    protected void hideButton(View v) {
        // Don't hide the button from main tab activities
        if ((this instanceof HomeActivity || this instanceof RemoteSelectorV2 || this instanceof Selector) &&
                AmsApplication.isXLarge()) {
            // INVISIBLE keeps the button's space in the layout on these large-screen tab screens;
            // GONE elsewhere lets the layout close the gap.
            v.setVisibility(View.INVISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Show the now-playing button; screens that lay out around it override this
     * @param v button to show
     */
    protected void showButton(View v) {
        v.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        if (nowPlayingMonitor != null) {
            // The interrupt wakes the thread from its sleep, and the thread then returns.
            nowPlayingMonitor.interrupt();
        }

        // Only the small-screen marquee view needs its scrolling stopped.
        if (!AmsApplication.isXLarge() && findViewById(R.id.now_playing) != null) {
            if (RemotePlayer.isActive()) {
                MarqueeViewSingle button = (MarqueeViewSingle)findViewById(R.id.now_playing);
                button.stopMarquee();
            }
        }        
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Active for all AmsActivities
     */
    public void onDialogCanceled() {
    }

    /**
     * Called when the user discards the connect-to-TV banner for good
     */
    public void onConnectToTVBannerDiscarded() {
    }

    /**
     * A screen that returns the extra RESTART_SERVICE (true) asks for the sharing service to be
     * started again.
     * @param data the result data of a finished screen, may be null
     * @return true if a restart was asked for and done; the result is then handled
     */
    protected boolean handleServiceRestartRequest(Intent data) {
        if (data != null && data.getBooleanExtra("RESTART_SERVICE", false)) {
            AmsApplication.getApplication().restartService();
            return true;
        }
        return false;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    /**
     * Extended AmsActivities should realize the changes made 
     * by the onConfigurationChanged
     */
    }

    /**
     * The five artwork resources that getNextBigArtwork cycles through.
     */
    private static int[] resId = new int[] {
        R.drawable.artwork01,
        R.drawable.artwork02,
        R.drawable.artwork03,
        R.drawable.artwork04,
        R.drawable.artwork05
    };
    
    /**
     * Starts at -1 so the first call returns the first artwork.
     */
    private static int currentIndex = -1;
    
    /**
     * @return Next big artwork image resource id
     */
    public static synchronized int getNextBigArtwork() {
        // Wraps after index 4, so successive calls give indexes 0, 1, 2, 3, 4, 0 and so on;
        // synchronized because the index is static and shared by all activities.
        currentIndex++;
        if (currentIndex > 4) {
            currentIndex = 0;
        }
        return resId[currentIndex];
    }
    
    /**
     * Start remote player activity
     * @param intent RemotePlayerActivity intent
     */
    public void startRemoteControl(
            Intent intent) {
        startActivity(intent);
    }

    /**
     * Handle inner dialog canceled event. 
     */
    public void onInnerDialogCanceled() {
    }
    
    public void updateNowPlaying(ControllerItem selectedItem, int selectedItemPos,
                                 String parentId, boolean startPlayer) {
        updateNowPlaying(selectedItem, selectedItemPos, parentId, startPlayer, false);
    }
    
    /**
     * This method calls the sharing service to update the Now Playing
     * container and then, if requested, starts the player activity. 
     * @param selectedItem The selected item.
     * @param selectedItemPos The selected item position.
     */
    public void updateNowPlaying(ControllerItem selectedItem, int selectedItemPos,
                                 String parentId, boolean startPlayer,
                                 boolean myPhone) {
        String containerId = "";
        try {
            String actualParentId = null;
            // A non-null parentId overrides the item's own parent ID.
            if (parentId != null) {
                actualParentId = parentId;
            } else {
                actualParentId = selectedItem.getParentID();
            }
            final ISharingService sharingService = AmsApplication
                .getApplication().getSharingService();
            containerId = sharingService.updateNowPlaying(
                selectedItem.getNodeId(), 
                selectedItem.getMediaType(), 
                selectedItem.getSourceType(), actualParentId);
        } catch (Exception ex) {
            // A failure is only logged; containerId stays an empty string, and the player is still
            // started if requested.
            Log.w("IMS:" + getClass().getSimpleName(),
                  "Unable to update 'Now playing' list.", ex);
        }
        if (startPlayer) {
            startController(selectedItem, selectedItemPos, containerId, myPhone);
        }
    }

    private void startController(ControllerItem selectedItem, 
                                 int selectedItemPos, String containerId,
                                 boolean myPhone) {
        startController(selectedItem, selectedItemPos, containerId, -1, myPhone);
    }

    /**
     * This method starts player activity.
     * @param selectedItem The selected item.
     * @param selectedItemPos The selected item position in the container.
     * @param containerId The container ID.
     * @param requestCode If requestCode is not -1, this code will be 
     *    returned in onActivityResult()
     */
    protected void startController(ControllerItem selectedItem, 
                                   int selectedItemPos, String containerId, 
                                   int requestCode, boolean myPhone) {
        PlayerActivity.clearState();
        
        Intent intent;
        // Large screens use the controller activity and others use PlayerActivity;
        // resumeController makes the same choice.
        if (AmsApplication.isXLarge()) {
            intent = new Intent(AmsActivity.this, PlayerControllerActivityXLarge.class);
        } else {
            intent = new Intent(AmsActivity.this, PlayerActivity.class);
        }
        intent.putExtra("com.telmezo.ams.itemId", 
            selectedItem.getNodeId());
        intent.putExtra("com.telmezo.ams.myPhone", myPhone);
        intent.putExtra("com.telmezo.ams.itemPosition", 
            selectedItemPos);
        intent.putExtra("com.telmezo.ams.containerId", containerId);
        // Logged as a timed analytics event.
        FlurryAgent.logEvent("Show Player View", true);
        // -1 means no result is wanted.
        if (requestCode == -1) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    protected void resumeController(int requestCode) {
        Intent intent;
        if (AmsApplication.isXLarge()) {
            intent = new Intent(AmsActivity.this, PlayerControllerActivityXLarge.class);
        } else {
            intent = new Intent(AmsActivity.this, PlayerActivity.class);
        }
        // Carries only the resume flag, with no item, position or container, unlike
        // startController.
        intent.putExtra("com.telmezo.ams.resumeController", 
            true);
        FlurryAgent.logEvent("Show Player View", true);
        if (requestCode == -1) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }
}
