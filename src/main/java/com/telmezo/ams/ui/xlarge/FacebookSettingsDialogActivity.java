package com.telmezo.ams.ui.xlarge;

import android.os.Bundle;
import android.view.Display;

import com.telmezo.ams.R;
import com.telmezo.ams.ui.FacebookSettingsActivity;
import com.telmezo.ams.util.CommonUtil;

/**
 * Tablet Facebook settings, opened from the home screen's menu, in a dialog-sized window.
 */
public class FacebookSettingsDialogActivity extends FacebookSettingsActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			// No open Facebook session: the screen closes at once.
			return;
		}

		// About 600dp wide and 3/5 of the screen high.
		Display display = getWindowManager().getDefaultDisplay();
		int width = (int) CommonUtil.convertDpToPixel(600, this);
		int height = display.getHeight() * 3 / 5;
		getWindow().setLayout(width, height);
		getWindow().getAttributes().windowAnimations = R.style.AnimationFlip;
	}
}
