/*
 * Applies layout and visibility changes to the PlayerActivity's views: switching between the
 * thumbnail Gallery and the video surface, showing or hiding the ad area, sizing the video
 * container to the display, and setting the shuffle and repeat button images. Each method looks
 * its views up by id on every call and keeps no state apart from the activity. For pc_shuffle and
 * pc_repeat, AmsApplication.isXLarge() decides between setting an ImageView image and an
 * ImageButton background.
 */
package com.telmezo.ams.player;

import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;

public class UIHelper {
	
	private PlayerActivity context;	
	
	UIHelper(PlayerActivity _context) {
		context = _context;
	}

	void showMyPhonePlayerSurface(boolean in) {
		// If the surface is already visible there is nothing to change, so the early return also
		// skips the Gallery update.
		if (in && context.findViewById(R.id.surface).getVisibility() == View.VISIBLE) {
			return;
		}
		context.findViewById(R.id.thumbNailImage).setVisibility(in? View.GONE : View.VISIBLE);
		context.findViewById(R.id.surface).setVisibility(in? View.VISIBLE : View.GONE);
	}
	
	void displayAdsOnScreen(boolean show) {
		if (AmsApplication.isXLarge()) {
			// Hiding uses INVISIBLE rather than GONE, so the ad view keeps its space in the
			// layout.
			context.findViewById(R.id.ad).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		} else {
			context.findViewById(R.id.ad_layout).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	SurfaceHolder getSurfaceHolder() {
		SurfaceView mPreview = (SurfaceView)context.findViewById(R.id.surface1);
		return mPreview.getHolder();	
	}

	void updateSize(int mVideoWidth, int mVideoHeight) {
		LinearLayout ll = (LinearLayout)context.findViewById(R.id.surface);
		Display display = context.getWindowManager().getDefaultDisplay();
        int pVideoWidth = display.getWidth();
        int pVideoHeight = display.getHeight(); 
        
        int videoWidth = mVideoWidth;
        int videoHeight = mVideoHeight;
        double displayProportion   = (double)pVideoWidth / (double)pVideoHeight;
        double videoProportion = (double)videoWidth / (double)videoHeight;
        // Fit the video into the display while keeping its aspect ratio
        if (videoProportion > displayProportion) {
        	// The video is wider than the display, so the display width is kept and the height is
        	// scaled. For example, a 1280x720 video on an 800x600 display gets height 800*720/1280
        	// = 450.
        	pVideoHeight = (pVideoWidth * videoHeight) / videoWidth;
        } else if (videoProportion < displayProportion) {
        	// The video is narrower, so the display height is kept and the width is scaled: a
        	// 480x640 video on 800x600 gets width 600*480/640 = 450. Equal proportions keep the
        	// full display size.
        	pVideoWidth = (pVideoHeight * videoWidth) / videoHeight;
        }
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(pVideoWidth, pVideoHeight);
        // Centers the sized container in its FrameLayout parent, leaving empty bands on the unused
        // sides.
        flp.gravity = Gravity.CENTER;
        ll.setLayoutParams(flp);
	}

	void updateShuffleIcon(PlayerActivity.ShuffleMode shuffleMode) {
		switch (shuffleMode) {
		// ON sets the active image on XLarge and a blue background otherwise; OFF restores the
		// default image or the grey background.
		case ON:
			if (AmsApplication.isXLarge()) {
				((ImageView)context.findViewById(R.id.pc_shuffle)).setImageResource(R.drawable.shuffle_active);	
			} else {
				((ImageButton)context.findViewById(R.id.pc_shuffle)).setBackgroundResource(R.drawable.button_bgr_blue);
			}
			break;
		case OFF:
			if (AmsApplication.isXLarge()) {
				((ImageView)context.findViewById(R.id.pc_shuffle)).setImageResource(R.drawable.pc_shuffle_button);	
			} else {
				((ImageButton)context.findViewById(R.id.pc_shuffle)).setBackgroundResource(R.drawable.button_bgr_grey);
			}
			break;
		}
	}

	void updateRepeatIcon(PlayerActivity.RepeatMode repeatMode) {
		switch(repeatMode) {
		// On smaller screens ALL and TRACK share the blue background and differ only in icon,
		// while OFF restores icon_repeat with the state-list background.
		case ALL:
			if (AmsApplication.isXLarge()) {
				((ImageView)context.findViewById(R.id.pc_repeat)).setImageResource(R.drawable.repeat_active);	
			} else {
				((ImageButton)context.findViewById(R.id.pc_repeat)).setImageResource(R.drawable.icon_repeat);
				((ImageButton)context.findViewById(R.id.pc_repeat)).setBackgroundResource(R.drawable.button_bgr_blue);
			}
			break;
		case TRACK:
			if (AmsApplication.isXLarge()) {
				((ImageView)context.findViewById(R.id.pc_repeat)).setImageResource(R.drawable.repeat_1_active);	
			} else {
				((ImageButton)context.findViewById(R.id.pc_repeat)).setImageResource(R.drawable.icon_repeatonce);
				((ImageButton)context.findViewById(R.id.pc_repeat)).setBackgroundResource(R.drawable.button_bgr_blue);
			}
			break;
		case OFF:
			if (AmsApplication.isXLarge()) {
				((ImageView)context.findViewById(R.id.pc_repeat)).setImageResource(R.drawable.repeat);
			} else {
		        ((ImageButton)context.findViewById(R.id.pc_repeat)).setImageResource(R.drawable.icon_repeat);
		        ((ImageButton)context.findViewById(R.id.pc_repeat)).setBackgroundResource(R.drawable.button_state_list);
			}
			break;
		}
	}

}
