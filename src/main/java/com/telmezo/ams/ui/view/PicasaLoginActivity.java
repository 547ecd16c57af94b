/*
 * Sign-in screen for PicasaLogin that reuses the wibi_login_view layout, hiding its sign-up and
 * subscribe controls. The login button or Enter in the password field calls login, which checks
 * input, shows a progress dialog and signs in on a worker thread. On success it saves the username
 * and encrypted password as settings, returns RESULT_OK and finishes; the close button returns
 * RESULT_CANCELED. The dialog field is shared between login and the UI callbacks, which release it
 * through dismissDialog.
 */
package com.telmezo.ams.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.content.AmsContentProvider;
import com.telmezo.ams.content.AmsDbHelper;
import com.telmezo.ams.exception.LoginException;
import com.telmezo.ams.picasa.PicasaLogin;
import com.telmezo.ams.util.CryptUtil;

public class PicasaLoginActivity extends Activity implements View.OnClickListener {
	
	
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wibi_login_view);
		
        Typeface font = null;
        Typeface boldFont = null;
        // Custom fonts load only on screens that are not extra-large; elsewhere they stay null and
        // are never applied.
        if (!AmsApplication.isXLarge())
        {
            font = Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
            boldFont = Typeface.createFromAsset(getAssets(), "fonts/GOTHICB.TTF");
        }

        View titleView = findViewById(R.id.channel_title);
        if (titleView != null)
        {
        	if (!AmsApplication.isXLarge())
        	{
        	  ((TextView) titleView).setTypeface(boldFont);
        	}
        	((TextView) titleView).setText(R.string.lstr_picasa_title);
        }
       
        Button loginButton = (Button) findViewById(R.id.button_wibi_login);
        if (!AmsApplication.isXLarge())
        {
        	loginButton.setTypeface(font);
        }
        loginButton.setOnClickListener(this);
       
        ImageButton btnClose = (ImageButton)findViewById(R.id.wibi_close);
        btnClose.setOnClickListener(this);

        EditText usernameText = (EditText) findViewById(R.id.wibi_username_text);
        EditText passwordText = (EditText) findViewById(R.id.wibi_password_text);
        TextView messageText = (TextView) findViewById(R.id.wibi_subscribe_message);
        if (!AmsApplication.isXLarge())
        {
        	usernameText.setTypeface(font);
        	passwordText.setTypeface(font);
        	messageText.setTypeface(font);
        }

        // Only Enter on key-up starts login and is consumed; other keys return false so normal
        // typing still reaches the field.
        passwordText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int key, KeyEvent event) {
				boolean consumed = true;
				if (key == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					login();
				}
				else {
					consumed = false;
				}
				return consumed;
			}
        });

        // The shared layout's sign-up link and subscribe button are hidden, and the flipper is
        // forced to its first child.
        findViewById(R.id.link_wibi_sign_up).setVisibility(View.GONE);
        findViewById(R.id.button_wibi_subscribe).setVisibility(View.GONE);
        ((ViewFlipper)findViewById(R.id.wibi_sign_in_flipper)).setDisplayedChild(0);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
  
	@Override
	protected void onResume() {
	    super.onResume();
	    // Focus goes back to the username field on every resume, not just the first.
	    findViewById(R.id.wibi_username_text).requestFocus();
	}

	
	public void onClick(View view) {
        switch (view.getId()) {
	        case R.id.wibi_close:
	        	{
					// Cancel hands back an empty intent with RESULT_CANCELED.
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
		        	finish();
	        	}
	            break;
	
	        case R.id.button_wibi_login:
                login();
                break;
	
	        default:
	            break;
        }
	}
	  
    private void dismissDialog() 
    {
		// The null check and reset let this run more than once safely, for example from both the
		// success and error paths.
		if (dialog!=null)
		{
			dialog.dismiss();
			dialog = null;
		}
    }
    
    private void login()
    {
        final String username = ((EditText) findViewById(R.id.wibi_username_text)).getText().toString();
        final String password = ((EditText) findViewById(R.id.wibi_password_text)).getText().toString();
        // Blank or whitespace-only input is rejected before any dialog or thread starts; "   " as
        // password shows the alert and returns.
        if (username == null || username.trim().length() == 0 ||
        	password == null || password.trim().length() == 0)
        {
        	showAlert(getString(R.string.lstr_wibi_provide_valid_credentials_message));
        	return;
        }

        // Kept in the field so the worker's UI callbacks can dismiss it later.
        dialog = ProgressDialog.show(this, 
				 					 getString(R.string.lstr_picasa_signing_in_message), 
				 					 getText(R.string.lstr_please_wait_message),
				 					 true);
        Thread loginThread = new Thread() {
			@Override
			public void run() {
				try {
					// Throws LoginException on rejected credentials; nothing is saved unless this
					// returns normally.
					PicasaLogin.login(username.trim(), password.trim());
					
					// Store username and password in the database
					AmsDbHelper db = new AmsDbHelper(PicasaLoginActivity.this);
					// Existing user and password rows are deleted before inserting, so the
					// settings hold one stored pair.
					if (db.getSetting(AmsContentProvider.Settings.PICASA_USER.toString()) != null)
					{
						db.deleteSetting(AmsContentProvider.Settings.PICASA_USER.toString());
						db.deleteSetting(AmsContentProvider.Settings.PICASA_PASS.toString());
					}
					db.insertSetting(AmsContentProvider.Settings.PICASA_USER.toString(), username);
					db.insertSetting(AmsContentProvider.Settings.PICASA_PASS.toString(), CryptUtil.encrypt(PicasaLogin.CRYPT_KEY,password.trim()));

					// View and activity calls must run on the UI thread, so the worker posts its
					// result there.
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run () {
							setResult(RESULT_OK);
							dismissDialog();
							finish();
						}
					});
				}
				catch (LoginException e) 
				{
					// Rejected credentials show the sign-in-failed text; any other exception below
					// shows a generic error and is logged.
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run () 
						{
							dismissDialog();
							
							String errorMessage = getString(R.string.lstr_wibi_sign_in_failed_text);
							showAlert(errorMessage);
						}
					});
				}
				catch (Exception e)
				{
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run () {
							dismissDialog();
							showAlert(getString(R.string.lstr_player_error_message));
						}
					});
					Log.e("PicasaLoginActivity", e.getMessage(), e);
				}
			}
        };
        loginThread.start();
    }
    
    /**
     * A non-cancelable alert whose OK button only closes it; the activity stays open so the user
     * can retry.
     */
    private void showAlert(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
        	   .setCancelable(false)
        	   .setPositiveButton(getString(R.string.lstr_button_ok_title),
        			   			  new DialogInterface.OnClickListener() 
							       {
									   public void onClick(DialogInterface dialog, int id) 
									   {
									   }
							       });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
}
