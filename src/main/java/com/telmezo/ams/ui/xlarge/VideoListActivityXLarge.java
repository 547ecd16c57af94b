/*
 * Tablet form of the video list. When the parent shows its button, the channel title container
 * gets side margins taken from the now-playing view, and hiding the button clears them. The
 * category toggle only shows or hides the program title and does not call the parent's version.
 */
package com.telmezo.ams.ui.xlarge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telmezo.ams.R;
import com.telmezo.ams.ui.VideoListActivity;

public class VideoListActivityXLarge extends VideoListActivity {

	public static final int VIDEOS_PER_ROW = 3;
	public static final int MOVIES_PER_ROW = 5;
	
	@Override
	protected void showButton(View v) {
		super.showButton(v);
		
		// Posted so that the widths are read after the pending layout pass; read directly, they
		// can still be zero.
		findViewById(R.id.now_playing).post(new Runnable() {
			
			@Override
			public void run() {
				LinearLayout detailsLayout = (LinearLayout)findViewById(R.id.channel_title_container);
				if(detailsLayout != null){
					ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)detailsLayout.getLayoutParams();
					// Division binds first: if now_playing is 300 px wide and the shadow is 100
					// px, the margin is 300 - 50 = 250 on each side.
					int margin = findViewById(R.id.now_playing).getWidth()-findViewById(R.id.video_items_bling_shadow).getWidth()/2;
					lParams.setMargins(margin, 0, margin, 0);
					detailsLayout.setLayoutParams(lParams);
				}
			}
		});
	}

	@Override
	protected void hideButton(View v) {
		super.hideButton(v);
		
		
		// Posted for the same reason as in showButton, so that this reset runs after any margin
		// change already posted there.
		findViewById(R.id.now_playing).post(new Runnable() {
			
			@Override
			public void run() {
				LinearLayout detailsLayout = (LinearLayout)findViewById(R.id.channel_title_container);
				if(detailsLayout != null){
					ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)detailsLayout.getLayoutParams();
					lParams.setMargins(0, 0, 0, 0);
					detailsLayout.setLayoutParams(lParams);
				}
			}
		});
		
	}

	@Override
	protected void toggleCategory(boolean isEnabled) {
		findViewById(R.id.program_title).setVisibility(isEnabled?View.VISIBLE:View.GONE);
	}
}
