/*
 * Shows the Facebook account screen: the user's name and picture, a publish-to-timeline option
 * stored under the preference "fbPublishOnTimeline", and a logout action. Layout handling splits
 * on AmsApplication.isXLarge. Smaller screens use an ImageView with tick images and flip the
 * isPublishOn field in onClick, while extra-large screens use a ToggleButton whose
 * onCheckedChanged writes the preference. The screen needs an active session that is not closed,
 * otherwise it finishes at once. Logging out closes the session, clears the cached user and the
 * "19" remote service, then finishes.
 */
package com.telmezo.ams.ui;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.facebook.FacebookLoginUtil;
import com.facebook.GraphUser;
import com.facebook.ProfilePictureView;
import com.facebook.ProfileTracker;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class FacebookSettingsActivity extends AmsActivity implements
				View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private ProgressDialog pd = null;
		/**
		 * Mirrors the stored preference for the ImageView case only, and is flipped on each click.
		 */
		private boolean isPublishOn;
		/**
		 * Fonts are loaded only on screens that are not extra large and stay null otherwise.
		 */
		private Typeface gothic = null;
		private Typeface gothicBold = null;
		/**
		 * Tracker handed in by setFbprofileTracker; it is stopped when replaced or when the screen
		 * is destroyed.
		 */
		private ProfileTracker fbProfileTracker;
	
		@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_settings);
		if (!AmsApplication.isXLarge()) {
			gothic = Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
			gothicBold = Typeface.createFromAsset(getAssets(), "fonts/GOTHICB.TTF");
			if (findViewById(R.id.settings_label) != null) {
				((TextView)findViewById(R.id.settings_label)).setTypeface(gothicBold);
			}
			ImageView cb = (ImageView)findViewById(R.id.menu_publish_checkbox);
			cb.setOnClickListener(this);
			// The default of true means publishing is on until the user turns it off.
			this.isPublishOn = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("fbPublishOnTimeline", true);
			if (isPublishOn) {
				cb.setImageResource(R.drawable.tickmark_large);
			} else {
				cb.setImageResource(R.drawable.tickmark_dis_large);
			}
		} else {
			ToggleButton cb = (ToggleButton)findViewById(R.id.menu_publish_checkbox);
			cb.setOnCheckedChangeListener(this);
			boolean isChecked = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("fbPublishOnTimeline", true);
			cb.setChecked(isChecked);
		}
		
				
		final Session session = Session.getActiveSession();
		// A session that is not closed may still be opening. The cached user is used first, a me
		// request is made only for an opened session, and otherwise the title and picture are
		// cleared.
		if (session != null && !session.getState().isClosed()) {
			final TextView title = (TextView)findViewById(R.id.fb_settings_title);
			if (!AmsApplication.isXLarge()) {
				title.setTypeface(gothic);
			}
			final ProfilePictureView icon =(ProfilePictureView)findViewById(R.id.fb_settings_icon);
			icon.setBackgroundColor(getResources().getColor(R.color.full_transparent));
			if (FacebookLoginUtil.user != null) {
				title.setText(FacebookLoginUtil.user.getName());
				icon.setUserId(FacebookLoginUtil.user.getId());
			} else if (session.getState().isOpened()) {
				// The callback updates the views only when a user came back, so on failure the
				// previous text stays. A null name shows "---".
				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {				   

	                @Override
	                public void onCompleted(GraphUser user, Response response) {
	                    if (user != null) {
	                    	title.setText(user.getName() != null ? user.getName() : "---");
	    					icon.setUserId(user.getId());
	                    }				
	                }
	            });
				Request.executeBatchAsync(request);
			} else {
				title.setText("");
				icon.setUserId(null);
			}	
			
			findViewById(R.id.button_logout).setOnClickListener(this);
			if (findViewById(R.id.fb_close_dialog) != null) {
				findViewById(R.id.fb_close_dialog).setOnClickListener(this);
			}
			if (AmsApplication.isXLarge()) {
				TextView tvPublish = (TextView)findViewById(R.id.menu_publish);
				TextView tvPublishDescription = (TextView)findViewById(R.id.menu_publish_description);
				if (AmsApplication.isXLarge()) {
					Typeface font = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed.ttf");
					if (font != null) {
						title.setTypeface(font);
						tvPublish.setTypeface(font);
						tvPublishDescription.setTypeface(font);
					}
				}
				// The flip animation is set only for extra-large screens.
				getWindow().getAttributes().windowAnimations = R.style.AnimationFlip;
			} else {
				TextView tvPublish = (TextView)findViewById(R.id.menu_publish);
				// On smaller screens the label is clickable too, and onClick treats it like the
				// checkbox.
				tvPublish.setOnClickListener(this);
				TextView tvPublishDescription = (TextView)findViewById(R.id.menu_publish_description);
				TextView tvLogout = (TextView)findViewById(R.id.button_logout);
				tvPublish.setTypeface(gothic);
				tvPublishDescription.setTypeface(gothic);
				tvLogout.setTypeface(gothic);
			}
			View closeButton = findViewById(R.id.close_button);
			if (closeButton != null) {
				closeButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			
		} else {
			finish();
		}
	}
	
	/**
	 * Reached only from the ToggleButton used on extra-large screens. commit writes the preference
	 * synchronously.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Update preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Write settings
		editor.putBoolean("fbPublishOnTimeline", isChecked);
		editor.commit();
				
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menu_publish:
			case R.id.menu_publish_checkbox:
					// On extra-large screens clicks on these ids do nothing here, because the
					// ToggleButton reports through onCheckedChanged instead.
					if (!AmsApplication.isXLarge()) {
						isPublishOn = !isPublishOn;
						
						ImageView cb = (ImageView)findViewById(R.id.menu_publish_checkbox);
						if (isPublishOn) {
							cb.setImageResource(R.drawable.tickmark_large);
						} else {
							cb.setImageResource(R.drawable.tickmark_dis_large);
						}
		
						// Update preferences
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = prefs.edit();
						// Write settings
						editor.putBoolean("fbPublishOnTimeline", isPublishOn);
						editor.commit();
				}
				break;
			case R.id.button_logout:
				logout();
				break;
			case R.id.fb_close_dialog:
				finish();
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pd != null && pd.isShowing()) {
    		pd.dismiss();
    	}
		// Passing null stops any held tracker without keeping a new one.
		setFbprofileTracker(null);
	}

	/**
	 * Keeps the tracker of a Facebook settings fragment shown here until the screen goes; a tracker
	 * set before is stopped.
	 */
	public void setFbprofileTracker(ProfileTracker tracker) {
		// Setting the same tracker again does not stop it.
		if (fbProfileTracker != null && fbProfileTracker != tracker) {
			fbProfileTracker.stopTracking();
		}
		fbProfileTracker = tracker;
	}

	private void logout() {
		// The logout button is wired only when onCreate found an active session that was not
		// closed.
		Session.getActiveSession().closeAndClearTokenInformation();
		FacebookLoginUtil.user = null;
		try {
			AmsApplication.getApplication().getSharingService()
				.clearRemoteService("19");
		} catch (Throwable ex) {
			Log.e("IMS:FacebookSelector", "error: " + ex.getMessage(), ex);
		}
		finish();
	}
	
	}
