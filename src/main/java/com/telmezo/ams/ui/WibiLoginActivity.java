/*
 * Shows a login form for the channel and, when the account has no valid subscription, a subscribe
 * prompt in the same ViewFlipper. The caller can pick the starting page through the boolean extra
 * read in onCreate. Submitting starts a WibiLoginTask, which opens the session off the UI thread
 * and calls back into onLoginResult. That callback closes the screen with RESULT_LOGIN_OK,
 * switches to the subscribe page, or shows an error dialog. Cancel paths cancel any running task
 * before finishing, and logout closes the session and the sharing-service channel on a separate
 * thread.
 */
package com.telmezo.ams.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.wibi.WibiSessionManager;

public class WibiLoginActivity extends AmsActivity
		implements View.OnClickListener, AuthorizableActivity {

	/**
	 * Result code set after a 200 login; its negative value lies outside RESULT_OK (-1) and
	 * RESULT_CANCELED (0), so the caller can tell it apart from both.
	 */
	public final static int RESULT_LOGIN_OK = -15100;

	/**
	 * Login task in flight, or null; cancelled and cleared when a cancel button closes the screen
	 * or the activity is destroyed.
	 */
	private AsyncTask<String, Void, Integer> task;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wibi_login_view);

		// Custom fonts are loaded only on non-xlarge screens; on xlarge both stay null, so every
		// setTypeface call below is skipped and the layout's fonts remain.
		Typeface font = null;
		Typeface boldFont = null;
		if (!AmsApplication.isXLarge()) {
			font = Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
			boldFont = Typeface.createFromAsset(getAssets(), "fonts/GOTHICB.TTF");
		}

		// Defaults to true when the extra is absent, so the login form rather than the subscribe
		// prompt is shown first.
		Boolean subscriptionStatus = getIntent()
				.getBooleanExtra("com.telmezo.ams.wibiValidSubscription", true);

		{
			View v = findViewById(R.id.channel_title);
			// The title view is null-checked, unlike the other views looked up here, so the layout
			// may omit it.
			if (v != null) {
				if (boldFont != null) {
					((TextView)v).setTypeface(boldFont);
				}
				TextView tv = (TextView)v;
				tv.setText(R.string.lstr_label_wibi);
			}
		}

		// Installing listener for the subscribe button
		{
			Button b = (Button) findViewById(R.id.button_wibi_subscribe);
			if (font != null) {
				b.setTypeface(font);
			}
			b.setOnClickListener(this);
		}
		// Logout and cancel buttons on the subscribe page are wired only on xlarge screens; other
		// screens get the close image button instead.
		if (AmsApplication.isXLarge()) {
			Button b = (Button) findViewById(R.id.button_wibi_subscribe_logout);
			b.setOnClickListener(this);

			b = (Button) findViewById(R.id.button_wibi_subscribe_cancel);
			b.setOnClickListener(this);
		} 
		
		// Installing listener for the login button
		{
			Button b = (Button) findViewById(R.id.button_wibi_login);
			if (font != null) {
				b.setTypeface(font);
			}
			b.setOnClickListener(this);
		}
		if (!AmsApplication.isXLarge()) {
			// Installing listener for the close button
			{
				ImageButton b = (ImageButton) findViewById(R.id.wibi_close);
				b.setOnClickListener(this);
			}
		}

		// Setting the font of the username text
		{
			EditText tv = (EditText) findViewById(R.id.wibi_username_text);
			if (font != null) {
				tv.setTypeface(font);
			}
		}

		// Installing listener for the password text
		{
			EditText tv = (EditText) findViewById(R.id.wibi_password_text);
			if (font != null) {
				tv.setTypeface(font);
			}
			// Releasing Enter in the password field submits the form just as the login button
			// does; only the key-up is acted on, so one press starts one login.
			tv.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// If the event is a key-up event on the "enter" button
					if ((KeyEvent.KEYCODE_ENTER == keyCode) 
							&& (event.getAction() == KeyEvent.ACTION_UP)) {
						WibiLoginActivity.this.login();
						return true;
					}
					return false;
				}
			});
		}
		
		if (AmsApplication.isXLarge()) {
			Button b = (Button) findViewById(R.id.button_wibi_login_cancel);
			b.setOnClickListener(this);
		}
		
		// Create the sign up link
		{
			TextView textView = (TextView) findViewById(R.id.link_wibi_sign_up);
			// Underlining the whole label, from 0 to its length, makes the plain TextView look
			// like a link; clicking it opens the same page as the subscribe button.
			SpannableString content = new SpannableString(getText(R.string.lstr_wibi_sign_up_label));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			if (font != null) {
				textView.setTypeface(font);
			}
			textView.setText(content);
			textView.setOnClickListener(this);
		}

		{
			TextView tv = (TextView) findViewById(R.id.wibi_subscribe_message);
			if (font != null) {
				tv.setTypeface(font);
			}
		}

		ViewFlipper loginViewFlipper = (ViewFlipper) findViewById(R.id.wibi_sign_in_flipper);
		// Child 0 is the login form and child 1 the subscribe prompt, the same page
		// switchToSubscribeView shows after a 402.
		loginViewFlipper.setDisplayedChild(subscriptionStatus ? 0 : 1);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		ViewFlipper loginViewFlipper = (ViewFlipper) findViewById(R.id.wibi_sign_in_flipper);
		// The username field takes focus only while the login form is shown, not on the subscribe
		// prompt.
		if (loginViewFlipper.getDisplayedChild() == 0) {
			findViewById(R.id.wibi_username_text).requestFocus();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wibi_close:
		case R.id.button_wibi_login_cancel:
		case R.id.button_wibi_subscribe_cancel:
			// Cancelling first means the task runs its onCancelled path instead of reporting a
			// result to this finishing activity.
			if (task != null) {
				task.cancel(true);
				task = null;
			}
			finish();
			break;

		case R.id.button_wibi_login:
			login();
			break;

		case R.id.link_wibi_sign_up:
		case R.id.button_wibi_subscribe:
			// Both the sign-up link and the subscribe button open this page in whatever app
			// handles ACTION_VIEW.
			Uri uri = Uri.parse("http://www.wibi.tv");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
			
		case R.id.button_wibi_subscribe_logout:
			// Session close and the channel logout run on a new thread, and finish() is called
			// without waiting for them; a RemoteException from the sharing service is ignored.
			new Thread(new Runnable() {
				public void run() {
					WibiSessionManager.close(true);
					// Log out from the WIBI channel in the sharing service
		        	try {
						AmsApplication.getApplication().getSharingService().logoutChannel("wibisd");
					} catch (RemoteException e) { /* Should ignore */ }
				}
			}).start();
			finish();
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result delivered here is forwarded unchanged to this screen's caller, and the screen
		// closes.
		setResult(resultCode, data);
		finish();
	}
	
	/**
	 * Shows the subscribe prompt and hides the soft keyboard, using the username field's window
	 * token to reach the window.
	 */
	private void switchToSubscribeView() {
		((ViewFlipper) findViewById(R.id.wibi_sign_in_flipper)).setDisplayedChild(1);
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.wibi_username_text)
        		.getWindowToken(), 0);
	}

	private void login() {
		TextView usernameTV = (TextView)findViewById(R.id.wibi_username_text);
		TextView passwordTV = (TextView)findViewById(R.id.wibi_password_text);
		String username = usernameTV.getText().toString();
		String password = passwordTV.getText().toString();
		// If either field is empty, login stops here with a dialog. Its OK listener is empty
		// because the button dismisses the dialog by itself, and setCancelable(false) keeps Back
		// from closing it.
		if (username.length() == 0 || password.length() == 0) {
			// Show alert message
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.lstr_wibi_provide_valid_credentials_message))
			   .setCancelable(false)
			   .setPositiveButton(getString(R.string.lstr_button_ok_title), new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			       }
			   });
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// The username-then-password order matches params[0] and params[1] in WibiLoginTask;
			// the outcome returns through onLoginResult.
			task = new WibiLoginTask(this)
				.execute(username, password);
		}
	}

	/* Callback from the login task.
	 * (non-Javadoc)
	 * @see com.telmezo.ams.ui.AuthorizableActivity#onLoginResult(int,int)
	 */
	public void onLoginResult(int requestCode, int responseCode) {
		// WibiLoginTask forwards only 200, 402 and 403. On 200 the caller gets RESULT_LOGIN_OK,
		// 402 swaps to the subscribe prompt, and 403 shows a sign-in-failed dialog and leaves the
		// form for another try.
		if (responseCode == 200) {
			setResult(RESULT_LOGIN_OK);
			finish();
		} else if (responseCode == 402) { // No valid subscription
			// Show subscribe screen			
			switchToSubscribeView();
		} else if (responseCode == 403) { // Invalid credentials
			// Show alert message
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.lstr_wibi_sign_in_failed_text))
			   .setCancelable(false)
			   .setPositiveButton(getString(R.string.lstr_button_ok_title), new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			       }
			   });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
