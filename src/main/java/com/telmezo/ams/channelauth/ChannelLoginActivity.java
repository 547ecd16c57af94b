/*
 * Runs the login screen and receives the login outcome through Authorizable. onStartLogin shows a
 * progress overlay and hides the soft keyboard first. onLoginResult hides the overlay and builds a
 * result intent with the channel id, plus the item id and position when the launching intent
 * carried them. The screen then closes itself only when request 1002 reports -15100.
 */
package com.telmezo.ams.channelauth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.telmezo.ams.R;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.ui.AmsActivity;

/**
 * Implements an alternative channel authentication flow.
 */
public class ChannelLoginActivity extends AmsActivity implements Authorizable {

    /**
     * Both values are read from the launching intent in onCreate and sent back unchanged in the
     * result intent; -1 means no position was passed.
     */
    private String itemId;
    private int itemPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.channel_login_activity);
	itemId = getIntent().getStringExtra("com.telmezo.ams.itemId");
	itemPosition = getIntent().getIntExtra("com.telmezo.ams.itemPosition",
		-1);
    }

    /**
     * The result is set before the possible back press below, so it is already in place if that
     * press closes the screen.
     */
    @Override
    public void onLoginResult(int requestCode, int resultCode, Channel channel,
	    Intent data) {
	hideProgress();

	Intent newData = new Intent();
	newData.putExtra("com.telmezo.ams.channel", channel.getId());
	if (itemId != null) {
	    newData.putExtra("com.telmezo.ams.itemId", itemId);
	}
	// -1 is the only value treated as absent, so a real position of 0 is still returned.
	if (itemPosition != -1) {
	    newData.putExtra("com.telmezo.ams.itemPosition", itemPosition);
	}
	setResult(resultCode, newData);

	// Close the screen once the login request opened the session.
	if (requestCode == 1002 && resultCode == -15100) {
	    this.onBackPressed();
	}
    }

    @Override
    public void onStartLogin() {
	showProgress();
    }

    /**
     * The isShown check makes repeated calls do nothing, and the keyboard is closed only when the
     * overlay actually becomes visible.
     */
    private void showProgress() {
	View v = findViewById(R.id.progress_container);
	if (v != null && !v.isShown()) {
	    closeSoftKeyboard();
	    v.setVisibility(View.VISIBLE);
	}
    }

    private void hideProgress() {
	View v = findViewById(R.id.progress_container);
	if (v != null && v.isShown()) {
	    v.setVisibility(View.GONE);
	}
    }

    private void closeSoftKeyboard() {
	InputMethodManager inputManager = (InputMethodManager) this
		.getSystemService(Context.INPUT_METHOD_SERVICE);
	// With no focused view there is no window token to pass, so the keyboard is left as it is.
	View v = this.getCurrentFocus();
	if (v != null) {
	    inputManager.hideSoftInputFromWindow(v.getWindowToken(),
		    InputMethodManager.HIDE_NOT_ALWAYS);
	}
    }

}
