/*
 * Shows the settings screen as a sized window: after the parent's setup, the window is set to five
 * sixths of the display height and 728 dp wide, with a flip animation.
 */
package com.telmezo.ams.ui.xlarge;

import android.os.Bundle;
import android.view.Display;

import com.telmezo.ams.R;
import com.telmezo.ams.ui.SettingsActivity;
import com.telmezo.ams.util.CommonUtil;

public class SettingsActivityXLarge extends SettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Display display = getWindowManager().getDefaultDisplay();
		
		// Set dialog's height and width
		int height = display.getHeight() * 5 / 6;
		int width = (int)CommonUtil.convertDpToPixel(728, this);
        getWindow().setLayout(width, height);
        getWindow().getAttributes().windowAnimations = R.style.AnimationFlip;
	}

}
