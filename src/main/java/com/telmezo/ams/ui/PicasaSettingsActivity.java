package com.telmezo.ams.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.content.AmsContentProvider;
import com.telmezo.ams.content.AmsDbHelper;
import com.telmezo.ams.picasa.PicasaLogin;

/**
 * Account screen of the signed-in Picasa user (started for result 1005 while a Picasa auth token
 * is held). It shares the layout of the Wibi account screen and shows its first page: the user
 * name and a sign-out button. Signing out drops the token, deletes the stored user name and
 * password, and clears the loaded Picasa channel ("20"); the screen then finishes with RESULT_OK.
 */
public class PicasaSettingsActivity extends AmsActivity implements View.OnClickListener {

	/** The sharing service's root id of the Picasa channel. */
	private static final String PICASA_ROOT_ID = "20";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wibi_settings_view);

		Typeface font = null;
		Typeface boldFont = null;
		if (!AmsApplication.isXLarge()) {
			font = Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
			boldFont = Typeface.createFromAsset(getAssets(), "fonts/GOTHICB.TTF");
		}

		View title = findViewById(R.id.channel_title);
		if (title != null) {
			if (boldFont != null) {
				((TextView) title).setTypeface(boldFont);
			}
			((TextView) title).setText(R.string.lstr_picasa_title);
		}

		ImageButton close = (ImageButton) findViewById(R.id.wibi_close);
		close.setOnClickListener(this);

		Button signOut = (Button) findViewById(R.id.wibi_screen1_sign_out);
		signOut.setOnClickListener(this);

		TextView usernameLabel = (TextView) findViewById(R.id.wibi_screen1_username_label);
		TextView username = (TextView) findViewById(R.id.wibi_screen1_username);
		if (font != null) {
			signOut.setTypeface(font);
			usernameLabel.setTypeface(font);
			username.setTypeface(font);
		}
		String user = new AmsDbHelper(this).getSetting(AmsContentProvider.Settings.PICASA_USER.toString());
		if (user != null) {
			username.setText(user);
		}

		((ViewFlipper) findViewById(R.id.wibi_settings_flipper)).setDisplayedChild(0);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wibi_close:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.wibi_screen1_sign_out:
			signOut();
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	private void signOut() {
		PicasaLogin.logout();
		AmsDbHelper db = new AmsDbHelper(this);
		db.deleteSetting(AmsContentProvider.Settings.PICASA_USER.toString());
		db.deleteSetting(AmsContentProvider.Settings.PICASA_PASS.toString());
		try {
			AmsApplication.getApplication().getSharingService().clearRemoteService(PICASA_ROOT_ID);
		} catch (Throwable ex) {
			Log.e("IMS:PicasaSettings", "error: " + ex.getMessage(), ex);
		}
	}
}
