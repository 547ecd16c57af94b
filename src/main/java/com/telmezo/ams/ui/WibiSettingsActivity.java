/*
 * Shows the account settings screen: the signed-in username, sign-out buttons, and an activate
 * button that opens an external web page. Which flipper page appears depends on
 * WibiSessionManager. Page 0 shows when a session is open, and page 1 when a user is logged in
 * without an open session. Signing out closes the session and logs the channel out of the sharing
 * service on a background thread, while the screen finishes at once.
 */
package com.telmezo.ams.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.wibi.WibiSessionManager;

public class WibiSettingsActivity extends AmsActivity implements View.OnClickListener {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.wibi_settings_view);

		Typeface font = null;
		Typeface boldFont = null;
		// As on the login screen, fonts load only on non-xlarge screens, and null fonts skip every
		// setTypeface call below.
		if (!AmsApplication.isXLarge()) {
			font = Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
			boldFont = Typeface.createFromAsset(getAssets(), "fonts/GOTHICB.TTF");			
			}
		{
			View v = findViewById(R.id.channel_title);
			if (v != null) {
				if (boldFont != null) {
					((TextView)v).setTypeface(boldFont);
				}
				((TextView)v).setText(R.string.lstr_label_wibi);
			}
		}

		// Installing listener for the close button
		{
			ImageButton b = (ImageButton) findViewById(R.id.wibi_close);
			b.setOnClickListener(this);
		}

		// Installing listener for the buttons
		Button savedTracksButton1 = (Button) findViewById(R.id.wibi_screen1_sign_out);
		Button activateButton = (Button) findViewById(R.id.wibi_screen2_activate);
		Button savedTracksButton2 = (Button) findViewById(R.id.wibi_screen2_sign_out);
		
		if (font != null) {
			savedTracksButton1.setTypeface(font);
			activateButton.setTypeface(font);
			savedTracksButton2.setTypeface(font);
		}

		// Each flipper page has its own sign-out button, and both share one handler in onClick.
		savedTracksButton1.setOnClickListener(this);
		activateButton.setOnClickListener(this);
		savedTracksButton2.setOnClickListener(this);

		TextView usernameText1 = (TextView) findViewById(R.id.wibi_screen1_username);
		TextView usernameLabel1 = (TextView) findViewById(R.id.wibi_screen1_username_label);
		TextView usernameLabel2 = (TextView) findViewById(R.id.wibi_screen2_username_label);
		TextView usernameText2 = (TextView) findViewById(R.id.wibi_screen2_username);
		TextView expiredText = (TextView) findViewById(R.id.wibi_expired_message);
		
		if (font != null) {
			usernameText1.setTypeface(font);
			usernameLabel1.setTypeface(font);
			usernameLabel2.setTypeface(font);
			usernameText2.setTypeface(font);
			expiredText.setTypeface(font);
		} 
		// With no logged-in user, both username fields keep their layout text.
		if (WibiSessionManager.isUserLoggenIn()) {
			usernameText1.setText(WibiSessionManager.getUsername());
			usernameText2.setText(WibiSessionManager.getUsername());
		}

		ViewFlipper loginViewFlipper = (ViewFlipper) findViewById(R.id.wibi_settings_flipper);
		// With no open session and no logged-in user, neither branch runs and the flipper keeps
		// its default child.
		if (WibiSessionManager.isSessionOpen()) {
			loginViewFlipper.setDisplayedChild(0);
		} else if (WibiSessionManager.isUserLoggenIn()) {
			loginViewFlipper.setDisplayedChild(1);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wibi_close:
			WibiSettingsActivity.this.finish();
			break;
		case R.id.wibi_screen1_sign_out:
		case R.id.wibi_screen2_sign_out:
			// This is the same sign-out sequence as the logout button on the login screen, and
			// errors from the sharing service are swallowed.
			new Thread(new Runnable() {
				public void run() {
					WibiSessionManager.close(true);
					// Log out from the WIBI channel in the sharing service
		        	try {
						AmsApplication.getApplication().getSharingService().logoutChannel(
								"wibisd");
					} catch (RemoteException e) { /* Should ignore */ }
				}
			}).start();
			WibiSettingsActivity.this.finish();
			break;
		case R.id.wibi_screen2_activate:
			// Opens the page through ACTION_VIEW without waiting for a result, and this screen
			// stays open.
			Uri uri = Uri.parse("http://www.wibi.tv");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		}
	}
}
