package com.telmezo.ams.ui.xlarge;

import android.os.Bundle;
import android.view.Display;

import com.telmezo.ams.R;
import com.telmezo.ams.ui.WibiLoginActivity;
import com.telmezo.ams.util.CommonUtil;

/**
 * Tablet Wibi sign-in, in a dialog-sized window.
 */
public class WibiLoginActivityXLarge extends WibiLoginActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// About 600dp wide and 3/5 of the screen high.
		Display display = getWindowManager().getDefaultDisplay();
		int width = (int) CommonUtil.convertDpToPixel(600, this);
		int height = display.getHeight() * 3 / 5;
		getWindow().setLayout(width, height);
		getWindow().getAttributes().windowAnimations = R.style.AnimationFlip;
	}
}
