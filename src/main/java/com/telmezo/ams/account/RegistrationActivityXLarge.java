/*
 * After RegistrationActivity's own onCreate runs, resizes the window to a dialog-like box about
 * 600 dp wide and three fifths of the display height, and switches its window animation to the
 * flip style.
 */
package com.telmezo.ams.account;

import android.os.Bundle;
import android.view.Display;

import com.telmezo.ams.R;
import com.telmezo.ams.util.CommonUtil;

public class RegistrationActivityXLarge extends RegistrationActivity {
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getWindowManager().getDefaultDisplay(); 
        int screenHeight = display.getHeight();
        // let's set dialog width statically to around 600dp
        int width = (int) CommonUtil.convertDpToPixel(600, this);
        // Height is set relative to screen height.
        int height = screenHeight * 3 / 5;
        getWindow().setLayout(width, height);
        getWindow().getAttributes().windowAnimations = R.style.AnimationFlip;
    }
}
