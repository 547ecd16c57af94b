/*
 * A one-shot background thread that toggles playback on the renderer identified by the player's
 * UDN. If playing, it pauses. If paused, it resumes, except photos, which only have their state
 * reset. If stopped, it starts the item by node id and shows any returned error as a toast. UI
 * changes go through runOnUiThread. The finally block hides progress and clears the busy flag on
 * every exit, including early returns.
 */
package com.telmezo.ams.ui;

import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.util.StringUtil;

public class PlayCommandThread extends Thread {
		
		private PlayerControllerActivity player;		
		private String nodeId;
		private int mode;
		private int seekPosition;
		
		private static final String TAG = "IMS:PlayCommandThread";
		
		protected PlayCommandThread(PlayerControllerActivity player, String nodeId, int mode, int seekPosition) {
			this.player = player;
			this.nodeId = nodeId;
			this.mode = mode;
			this.seekPosition = seekPosition;
		}
		
		public void run() {		
			try {
				final String udn = player.getUDN();
				// A missing UDN ends the thread, but the finally block still clears the busy flag.
				if (udn == null) {
					return;
				}
				if (player.isPlaying()) {
					AmsApplication.getApplication().getSharingService().pause(udn);
					player.runOnUiThread(new Runnable() {
						public void run() {
							player.setState(1);
						}
					});
				} else if (player.isPaused()) {
					// A paused photo is not resumed on the renderer; only its state is set back to
					// 1.
					if (player.isPhoto()) {
						player.runOnUiThread(new Runnable() {
							public void run() {
								player.setState(1);
							}
						});
						return;
					}
					AmsApplication.getApplication().getSharingService().resume(udn);
					player.runOnUiThread(new Runnable() {
						public void run() {
							player.setState(2);
							player.updateSeekBar(-1);
						}
					});					
				} else if (player.isStopped()) {					
					String rendererName = player.getRendererName();
					player.showProgress(StringUtil.getString(R.string.waiting).replace("%1", rendererName));
					// A null result means success; any other value is an error message for the
					// toast.
					final String err = AmsApplication.getApplication().getSharingService().playItemById(udn, nodeId, mode);
					if (err == null) {
						// A photo has no playback to track, so it gets state 1 and no seek bar
						// update.
						if (player.isPhoto()) {
							player.hideProgress();
							player.runOnUiThread(new Runnable() {
								public void run() {
									player.setState(1);
								}
							});
							return;
						}
						player.runOnUiThread(new Runnable() {
							public void run() {
								player.setState(2);
								// Hands the start position given at construction to the seek bar
								// so playback can begin from it.
								player.updateSeekBar(PlayCommandThread.this.seekPosition);
							}
						});
					} else {
						player.runOnUiThread(new Runnable() {
							public void run() {
								player.showToast(err);
							}
						});
						player.hideProgress();
					}
	
				}
			} catch (Throwable t) {
				Log.e(TAG, "error: " + t.getMessage(), t);
			} finally {
				player.hideProgress();
				player.setBusy(false);
			}
		}
	}
