/*
 * Polls the renderer once a second while the player is playing or paused. Each round syncs the
 * player's state with the transport state, issues a one-time seek to the start position once
 * PLAYING is reported, and pushes the current position to the seek bar on the UI thread. When 15
 * or fewer units remain, it triggers the next item once. The loop ends on STOPPED, on interruption
 * or on any exception, and the last position and duration stay readable through the getters.
 */
package com.telmezo.ams.ui;

import android.util.Log;
import android.widget.SeekBar;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.ui.view.VerticalSeekBar;
import com.telmezo.ams.upnp.av.controller.GetPositionInfoResponse;
import com.telmezo.ams.util.Duration;

public class SeekBarUpdaterThread extends Thread {

	private static final String TAG = "IMS:SeekBarUpdater";
		
	private PlayerControllerActivity player;
	
	/**
	 * Guards the near-end skip so nextFromUIThread fires only once per run; run resets it.
	 */
	protected boolean nextPerformed = false;
	
	private boolean initialSeekCompleted = false;
	private int currentPosition;
	private int seekPosition;

	private int mPosition;
	private int mDuration;
	
	protected SeekBarUpdaterThread(PlayerControllerActivity context, int seekPosition) {
		this.player = context;
		this.seekPosition = seekPosition;
		// A start position of 0 or less means no seek is needed, e.g. -1 marks the seek as already
		// done.
		if (seekPosition < 1) {
			this.initialSeekCompleted = true;
		}
	}
	
	public void run() {
		
		nextPerformed = false;
		while (player.isPlaying() || player.isPaused()) {
			try {
				try {
					GetPositionInfoResponse positionInfo = AmsApplication.getApplication().getSharingService().
						getPositionInfo(player.getUDN(), player.getPreviousPosition());
					
					// A null response is retried after one second without touching state.
					if (positionInfo == null) {
						sleep(1000);
						continue;
					}

					// The player's state is checked again because it may have changed during the
					// remote call.
					if (!player.isPlaying() && !player.isPaused()) {
						break;
					}
					
					String status = positionInfo.getCurrentTransportState();

					// STOPPED is ignored until the state-changed flag is set. The next line sets
					// that flag for any other status, so a later STOPPED ends the loop.
					if ("STOPPED".equals(status) && !player.isStateChanged()) {
						sleep(1000);
						continue;
					}
						
					player.setStateChanged(true);
					
					if ("PLAYING".equals(status)) {
						if (player.getState() != 2) {
							player.runOnUiThread(new Runnable() {
								public void run() {
									player.setState(2);
								}
							});
						}
						// The seek is issued once and seekPosition is cleared. The bar update is
						// skipped this round so the next poll reads the new position.
						if (!initialSeekCompleted && seekPosition > 0) {
							AmsApplication.getApplication().getSharingService().seek(player.getUDN(), seekPosition);
							initialSeekCompleted = true;
							seekPosition = -1;
							sleep(1000);
							continue;
						} else {
							player.hideProgress();
						}
					} else if ("STOPPED".equals(status)) {
						if (player.isMonitoring()) {
							// Monitoring is switched off by the near-end skip, so a stop that
							// follows it does not finish the activity.
							player.finishHim(false, false);
						}
						break;
					} else if (status != null) {
						if ("PAUSED_PLAYBACK".equals(status)) {
							if (player.getState() != 1) {
								player.runOnUiThread(new Runnable() {
									public void run() {
										player.setState(1);
									}
								});							
							}
						} else {
							// For any other status, such as a transition, the buffering dialog is
							// shown once and the update is skipped; while the dialog is showing,
							// updates continue.
							if (!player.isProgressDialogShowing()) {
								player.showProgress(player.getString(R.string.buffering));
								sleep(1000);
								continue;
							}						
						}
					}
					
					final int position = Duration.parse(positionInfo.getRelTime());
					// The item's own duration is preferred; the renderer's track duration is used
					// only when the item reports 0.
					int duration = player.getItem().getDuration();
					if (duration == 0) {
						duration = Duration.parse(positionInfo.getTrackDuration());
					}
					mPosition = position;
					mDuration = duration;
					
					// Rounds with position 0 or duration 1 or less leave the bar unchanged.
					if (position != 0 && duration > 1) {
						currentPosition = position;
						
						// Example: duration 300 and position 286 give a difference of 14, which is
						// within 15. So next is scheduled with 15000, but only while the state is
						// 2.
						if (Math.abs(duration - position) <= 15 && !nextPerformed
								&& player.getState() == 2) {
							player.setMonitoring(false);
							player.nextFromUIThread(15000);
							nextPerformed = true;
						}

						// Progress is not pushed while the player reports seeking, so the bar is
						// not moved under the user.
						if (!player.isSeeking()) {
							final int durationValue = duration;
							player.runOnUiThread(new Runnable() {
								public void run() {
									if (player.getVideoDuration() == 0) {
										player.setVideoDuration(durationValue);
									}
									if (player.getSeekBar() instanceof VerticalSeekBar) {
										((VerticalSeekBar)player.getSeekBar()).setProgress(position);
									} else if (player.getSeekBar() instanceof SeekBar) {
										((SeekBar)player.getSeekBar()).setProgress(position);
									}
								}
							});
						}
					}
										
					// This value is sent with the next position request.
					player.setPreviousPosition(position);
					sleep(1000);
				} catch (InterruptedException ex) {
					break;
				}
			} catch (Exception ex) {
				Log.e(TAG, "error: " + ex.getMessage(), ex);
				break;
			}
		}
	}

	protected int getDuration() {
		return mDuration;
	}
	
	protected int getPosition() {
		return mPosition;
	}
	
	protected int getCurrentPosition() {
		return currentPosition;
	}
}
