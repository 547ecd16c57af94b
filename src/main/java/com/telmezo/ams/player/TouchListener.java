/*
 * Turns touches on a player view into gestures: horizontal flings move the thumbnail Gallery to
 * the next or previous item, vertical drags change the volume, and a single tap on surface1 is
 * passed to the activity. onTouch feeds each event to a GestureDetector, which calls back into the
 * listener methods here. onDown records the Gallery position that a later fling steps from, so the
 * static flingStartPos links those two calls. Lifting the finger always ends volume control.
 */
package com.telmezo.ams.player;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.telmezo.ams.R;

public class TouchListener implements GestureDetector.OnGestureListener, View.OnTouchListener {
	
	private static final int SWIPE_X_MIN_DISTANCE = 5;
    private static final int SWIPE_X_THRESHOLD_VELOCITY = 300;
    private static final int SWIPE_Y_MIN_DISTANCE = 40;
	
	private int sourceViewId;
	private PlayerActivity context;
	private GestureDetector detector;
	/**
	 * Static, so every TouchListener instance shares this value; onDown writes it and onFling
	 * reads it.
	 */
	private static int flingStartPos = 0;

	public TouchListener(int sourceViewId, PlayerActivity context) {
		this.sourceViewId = sourceViewId;
		this.context = context;
		this.detector = new GestureDetector(this);
		detector.setIsLongpressEnabled(true);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Volume control is stopped on every finger lift, before the detector sees the event,
		// whether or not a drag started it.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			context.stopVolumeControl();				
		}
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Gallery g = (Gallery) context.findViewById(R.id.thumbNailImage);
		flingStartPos = g.getSelectedItemPosition(); 
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// While an ad is playing, flings are consumed without switching items
		if (context.isAdPlaying()) {
			return true;
		}
		
		Gallery g = (Gallery) context.findViewById(R.id.thumbNailImage);
		try {
			// A leftward move of more than 5 px at more than 300 px/s in either direction advances
			// the Gallery. For example, x going from 180 to 100 at 900 px/s selects flingStartPos
			// + 1, unless that position is already the last index, in which case a toast is shown.
			if (e1.getX() - e2.getX() > SWIPE_X_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_X_THRESHOLD_VELOCITY) {
				context.onSurfaceFlinged();
				if (flingStartPos != g.getCount() - 1) {
					g.setSelection(flingStartPos + 1, true);
				} else {
					context.showToast(context.getString(R.string.lstr_player_rc_no_next_message));
				}
			} else if (e2.getX() - e1.getX() > SWIPE_X_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_X_THRESHOLD_VELOCITY) {
				context.onSurfaceFlinged();
				if (flingStartPos != 0) {
					g.setSelection(flingStartPos - 1, true);
				} else {
					context.showToast(context.getString(R.string.lstr_player_rc_no_previous_message));
				}
			}
			// The play/pause control is hidden for photos and for the item that is playing and not
			// paused, and shown otherwise.
			if (e2.getAction() == MotionEvent.ACTION_UP) {
				if (context.getItem() != null && context.getItem().isPhoto()) {
					context.findViewById(R.id.pc_play_pause).setVisibility(View.GONE);
				} else {
					int currPos = g.getSelectedItemPosition();
					if (!context.isCurrentlyPausedPosition(currPos) && context.getCurrentPlayingIndex() == currPos) {
						context.findViewById(R.id.pc_play_pause).setVisibility(View.GONE);
					} else {
						context.findViewById(R.id.pc_play_pause).setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (Exception e) {
			Log.e("PlayerActivity", "There was an error processing the Fling event:" + e.getMessage(), e);
		}
		
		// Returns false even when a fling switched items.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent firstDownEvent, MotionEvent moveEvent, float distanceX,
			float distanceY) {
		
		// Short vertical movements are not treated as volume gestures
		if (Math.abs(firstDownEvent.getRawY() - moveEvent.getRawY()) < SWIPE_Y_MIN_DISTANCE) {
			// The event is consumed only while an ad is playing.
			return context.isAdPlaying();
		}
				
		context.startVolumeControl();
    	
		// The step is a third of the vertical scroll delta, at least 1: a delta of -10 px gives 3,
		// and a delta of 2 px gives 1.
		int step = (int) Math.abs(distanceY/3);
		if (step < 1) {
			step = 1;
		}
		
		// Only nearly vertical deltas (horizontal part under 2 px) change the volume. distanceY is
		// the previous y minus the current y, so a negative value means the finger moved down and
		// lowers the volume.
		if (Math.abs(distanceX) < 2) {
			if (distanceY < 0) {
		    	context.volumeDown(step);  		
		    } else {
		    	context.volumeUp(step);
		    }			
		} else {
			return context.isAdPlaying();
		}
		
	    return true;
	
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Taps are handled only when this listener was built for surface1; on other views the tap
		// is passed on by returning false.
		if (sourceViewId == R.id.surface1) {
			context.onSurfaceClicked();
			return true;
		} else {
			return false;
		}
	}

}
