/*
 * Builds and runs a settings screen. onCreateView collects the channels that need a login. initUI
 * then styles each row, routes clicks to onClick and sets the checkboxes and account labels from
 * stored preferences and session state. onClick maps each row id to a handler that starts another
 * activity, flips a stored preference, or starts a Facebook login or invite through the hosting
 * SettingsActivity. Kids mode changes asynchronously: toggleKidsMode sets the gateway flag and
 * starts a KidsModeTask, and onKidsModeResult either stores the new state or restores the flag.
 * Between onStart and onStop a sharing service listener shows or hides the no-internet message.
 */
package com.telmezo.ams.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.channelauth.Authorizable;
import com.telmezo.ams.channelauth.ChannelSessionManager;
import com.telmezo.ams.channelauth.LoginTask;
import com.telmezo.ams.facebook.FacebookActivity;
import com.telmezo.ams.facebook.FacebookFacade;
import com.telmezo.ams.player.RemotePlayer;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.SharingServiceListener;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.ui.AboutUsActivity;
import com.telmezo.ams.ui.FacebookSettingsActivity;
import com.telmezo.ams.ui.SettingsActivity;
import com.telmezo.ams.ui.SharingServiceListenerAdapter;
import com.telmezo.ams.ui.TroubleShootActivity;
import com.telmezo.ams.ui.WhatsNewActivity;
import com.telmezo.ams.ui.xlarge.AboutUsActivityXLarge;
import com.telmezo.ams.ui.xlarge.FacebookSettingsActivityXLarge;
import com.telmezo.ams.ui.xlarge.TroubleShootActivityXLarge;
import com.telmezo.ams.ui.xlarge.WhatsNewActivityXLarge;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.EmailShareUtils;
import com.telmezo.ams.util.GoogleAnalyticsUtil;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.wibi.WibiSessionManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves three roles: the click listener for every row wired in initUI, the Authorizable passed to
 * LoginTask, and the object handed to KidsModeTask, which implements OnKidsModeResult.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener,
		Authorizable, OnKidsModeResult {

	/**
	 * reportProblem picks one of these three recipients by application id and falls back to the
	 * general one.
	 */
	public static final String EMAIL_GENERAL_APP = "feedback-general@mail.example";
	public static final String EMAIL_LITE_APP = "feedback-lite@mail.example";
	public static final String EMAIL_PREMIUM_APP = "feedback-premium@mail.example";
	
	/**
	 * Holds the channels whose isLoginRequired is true, keyed by channel id. It stays null when no
	 * such channel exists, so every reader checks for null before calling containsKey.
	 */
	protected Map<Integer, Channel> authorizableChannels;
	
	/**
	 * Holds the latest kids mode request; if it is still running when the user toggles again, it
	 * is cancelled first.
	 */
	private KidsModeTask kidsModeTask = null;
	/**
	 * Overlay shown while a kids mode request is pending; closeButton stays disabled for the same
	 * span.
	 */
	private View progressView = null;
	/**
	 * Set only at the end of initUI, so toggleNoInternetError does nothing before then.
	 */
	private View errorMsg = null;
	private TextView closeButton = null;
	private TextView kidsModeLabel = null;
	
	/**
	 * Field for the kids mode checkbox.
	 */
	private ImageView kidsModeCheckbox = null;
	
	/** Sharing service listener */
	private final SharingServiceListener listener = new SharingServiceListenerAdapter() {

		// Ties the no-internet message to sharing state: started hides it and stopped shows it.
		// The listener is registered in onStart and removed in onStop.
		@Override
		public void onSharingStarted() {
			toggleNoInternetError(false);
		}

		@Override
		public void onSharingStopped() {
			toggleNoInternetError(true);
		}

	};

	/**
	 * Builds authorizableChannels before initUI because initUI uses it to decide whether the
	 * channel rows are visible. A null channel list leaves the map null, so those rows are hidden.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.settings_fragment,
				container, false);
		
		Channel[] channelList = AmsApplication.getApplication()
				.getSharingService().getContentManager().getChannels();
		if (channelList != null) {
			for (Channel channel : channelList) {
				if (channel.isLoginRequired()) {
					if (authorizableChannels == null) {
						authorizableChannels = new HashMap<Integer, Channel>();
					}
					// If the same id appears twice, the later channel replaces the earlier one.
					authorizableChannels.put(channel.getChannelId(), channel);
				}
			}
		}

		initUI(mainView);

		return mainView;
	}

	@Override
	public void onStart() {
		super.onStart();

		GoogleAnalyticsUtil.logAppView(getActivity(), "Settings Menu Screen",
				null, null);

		// Register sharing service listener
		SharingService service = AmsApplication.getApplication()
				.getSharingService();
		// The service can be null; registration is then skipped, and onStop makes the same check
		// before unregistering.
		if (service != null) {
			service.registerSharingListener(listener);
		}

		// Check network
		boolean isOnline = NetworkUtil.isOnline();
		// Sets the starting state from current connectivity, because the listener only reports
		// later sharing changes.
		toggleNoInternetError(!isOnline);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Unregister sharing service listener
		SharingService service = AmsApplication.getApplication()
				.getSharingService();
		if (service != null) {
			// Removing the listener here pairs with onStart, so a stopped fragment does not keep
			// receiving sharing callbacks.
			service.unregisterSharingListener(listener);
		}
	}

	@Override
	public void onClick(View v) {
		
		// Routes by view id. local_media and local_network share one handler, and unknown ids fall
		// through to default and are ignored.
		switch (v.getId()) {
		case R.id.close_button:
			close();
			break;
		case R.id.show_app_intro:
			showAppIntro();
			break;
		case R.id.show_tooltips:
			toggleTooltips();
			break;
		case R.id.kids_mode_layout:
			toggleKidsMode();
			break;
		case R.id.invite_via_facebook:
			// Check Internet connection
			if (!NetworkUtil.isOnline()) {
				CommonUtil.showToast(getActivity(),
						getString(R.string.lstr_no_internet_connection),
						Toast.LENGTH_LONG);
				return;
			}
			
			// The invite needs the callback manager that only SettingsActivity provides; under any
			// other host, an online tap does nothing.
			if (getActivity() instanceof SettingsActivity)
				FacebookFacade.invite(getActivity(),
					((SettingsActivity) getActivity()).getFbInviteCallbackManager());
			break;
		case R.id.invite_via_email:
			EmailShareUtils.emailInvite(getActivity());
			break;
		case R.id.facebook_settings:
			facebookSettings();
			break;
		case R.id.local_media:
		case R.id.local_network:
			openPersonal();
			break;
		case R.id.whats_new:
			showWhatsNew();
			break;
		case R.id.rate_flipps:
			rateFlipps();
			break;
		case R.id.report_problem:
			reportProblem();
			break;
		case R.id.about_imediashare:
			showAbout();
			break;
		default:
			break;
		}
	}

	/**
	 * Requests the opposite kids mode state from the gateway.
	 */
	private void toggleKidsMode() {
		// Check Internet connection
		if (!NetworkUtil.isOnline()) {
			CommonUtil.showToast(getActivity(),
					getString(R.string.lstr_no_internet_connection),
					Toast.LENGTH_LONG);
			return;
		}

		// The overlay is shown only if it is hidden now. The close button is disabled so the
		// screen cannot be left while a request is pending; this assumes closeButton exists
		// whenever progressView does.
		if (progressView != null && progressView.getVisibility() == View.GONE) {
			progressView.setVisibility(View.VISIBLE);
			closeButton.setEnabled(false);
		}

		// The stored state is read first and the gateway flag is set to its opposite before the
		// task starts. For example, a stored false sends a request for true.
		boolean kidsModeEnabled = AmsApplication.isKidsModeEnabled();
		if (kidsModeTask != null
				&& kidsModeTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			// cancel(true) stops an earlier request that is still running, so two toggles are not
			// in flight at once.
			kidsModeTask.cancel(true);
		}

		RemoteGateway.Config.kidsModeEnabled = !kidsModeEnabled;
		kidsModeTask = new KidsModeTask(this);
		kidsModeTask.execute();
		// Video data is marked dirty at once, before the request result is known.
		AmsApplication.getApplication().getSharingService().markDirtyVideoData();
	}

	/**
	 * Reads the stored state again. On success it inverts that state, commits it under
	 * KIDS_MODE_ENABLED and updates the checkbox. On failure it puts the gateway flag back to the
	 * stored value, so the flag and the store agree either way.
	 */
	@Override
	public void onKidsModeResult(boolean result) {
		// Hide progress spinner
		if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
			progressView.setVisibility(View.GONE);
			closeButton.setEnabled(true);
		}
		
		boolean enabled = AmsApplication.isKidsModeEnabled();
		// Update local state and
		// save in preferences
		if (result) {
			// Update sharing service
			AmsApplication.getApplication().getSharingService()
					.markDirtyContent();

			// Worked case: stored false becomes true here, which matches the flag toggleKidsMode
			// already set to true.
			enabled = !enabled;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(AmsApplication.getContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("KIDS_MODE_ENABLED", enabled);
			// commit writes the preference synchronously before the UI and the player are touched.
			editor.commit();
			
			// Update UI control state
			if (kidsModeCheckbox != null && kidsModeLabel != null) {
				if (enabled) {
					kidsModeCheckbox.setImageResource(R.drawable.tickmark);
					kidsModeLabel.setTextColor(kidsModeLabel.getResources().getColor(R.color.text_blue));
				} else {
					kidsModeCheckbox.setImageResource(R.drawable.tickmark_dis);
					kidsModeLabel.setTextColor(kidsModeLabel.getResources().getColor(R.color.body_text));
				}
			}

			// If streaming player active, terminate it
			if (RemotePlayer.isActive()) {
				try {
					RemotePlayer.getInstance().stop();
					RemotePlayer.getInstance().release();
				} catch (Exception e) {
				}
			}
		} else {
			// The request failed, so the gateway flag goes back to the stored state.
			RemoteGateway.Config.kidsModeEnabled = enabled;
		}
	}
	
	public void toggleSelectedFragment(boolean selected, Fragment fragment) {

	}

	protected void toggleSelection(boolean selected, View layout) {
	}

	/**
	 * Leaves the screen through the host's back handling, just as the back key would.
	 */
	protected void close() {
		getActivity().onBackPressed();
	}

	/**
	 * Picks the XLarge activity on large screens. It starts from the activity with request code
	 * 1005, so the activity's onActivityResult gets the result, not this fragment's.
	 */
	protected void openFBProfile() {
		
		Intent intent = null;
		if(AmsApplication.isXLarge()){
			intent = new Intent(getActivity(), FacebookSettingsActivityXLarge.class);
		} else{
			intent = new Intent(getActivity(), FacebookSettingsActivity.class);
		}
		
		getActivity().startActivityForResult(intent, 1005);
		
	}
	
	private void openPersonal() {
		// getLaunchIntentForPackage returns null when the companion package is not installed or
		// has no launcher entry; in that case a market details link is opened instead. The screen
		// closes on both paths.
		Intent personalAppIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.telmezo.amspersonal");
		if(personalAppIntent != null) {
			 startActivity(personalAppIntent);
			 close();
		 } else {
             String url = "market://details?id=com.telmezo.amspersonal";
             Intent personal = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
             startActivity(personal);
             close();
     }
		
	}
	
	/**
	 * Offline, it only shows a toast. Under a host other than SettingsActivity,
	 * openFacebookProfileRequired stays false and nothing opens.
	 */
	private void facebookSettings() {
		// Check Internet connection
		if (!NetworkUtil.isOnline()) {
			CommonUtil.showToast(getActivity(),
					getString(R.string.lstr_no_internet_connection),
					Toast.LENGTH_LONG);
			return;
		}

		boolean openFacebookProfileRequired = false;
		if (getActivity() instanceof SettingsActivity) {
			// The profile screen opens only when login returns false. When it returns true, the
			// outcome arrives through the callback below.
			openFacebookProfileRequired = !FacebookFacade.login(getActivity(),
					((SettingsActivity) getActivity())
							.getFbLoginCallbackManager(),
					new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {

							CommonUtil.showToast(getActivity(),
									getString(R.string.lstr_signed_in),
									Toast.LENGTH_SHORT);

							// On success, content is marked dirty, the gateway gets the new access
							// token, the sign-in is logged, and then a FacebookActivity host is
							// told the session is open.
							SharingService service = AmsApplication
									.getApplication().getSharingService();
							if (service != null) {
								service.markDirtyContent();
							}

							FacebookFacade.notifyGateway(FacebookFacade
									.getAccessToken());
							
							GoogleAnalyticsUtil.logSignInWithFacebookEvent(getActivity());

							if (getActivity() instanceof FacebookActivity)
								((FacebookActivity) getActivity())
										.onFBSessionStateChanged(FacebookActivity.SessionState.OPEN);
						}

						@Override
						public void onCancel() {
						}

						@Override
						public void onError(final FacebookException exception) {
							// The toast is posted through runOnUiThread so it runs on the main
							// thread, whichever thread delivers the error.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									CommonUtil.showToast(getActivity(),
            								exception.getMessage(), Toast.LENGTH_SHORT);
								}
								});
							
						}
					});
		}

		// Login already done, display user details
		if (openFacebookProfileRequired) {
			openFBProfile();
		}
	}

	/**
	 * Like showAbout and showAppIntro, it chooses the XLarge activity when AmsApplication reports
	 * a large screen.
	 */
	protected void showWhatsNew() {
		Intent intent = null;
		if(AmsApplication.isXLarge()){
			intent = new Intent(getActivity(), WhatsNewActivityXLarge.class);
		} else{
			intent = new Intent(getActivity(), WhatsNewActivity.class);
		}
		
		getActivity().startActivity(intent);
	}
	
	protected void showAbout() {
		Intent intent = null;
		if(AmsApplication.isXLarge()){
			intent = new Intent(getActivity(), AboutUsActivityXLarge.class);
		} else {
			intent = new Intent(getActivity(), AboutUsActivity.class);
		}
		
		getActivity().startActivity(intent);
	}

	/**
	 * Builds a send intent with a recipient chosen by application id, a fixed subject, and a body
	 * listing device model, OS release, app version and gateway app id. A chooser lets the user
	 * pick the mail app.
	 */
	protected void reportProblem() {

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("plain/text");

		// Set email receiver
		String email = EMAIL_GENERAL_APP;
		// Only ids 2 and 1 change the recipient; any other id keeps the general address.
		if (AmsApplication.getApplicationId() ==  2) // PREMIUM
			email = EMAIL_PREMIUM_APP;
		else if (AmsApplication.getApplicationId() ==  1) // LITE
			email = EMAIL_LITE_APP;
		intent.putExtra(android.content.Intent.EXTRA_EMAIL,	new String[] { email });

		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Flipps Feedback");

		StringBuilder bodyText = new StringBuilder();
		bodyText.append("\n\n\nTroubleshooting Data:\n");
		bodyText.append("Handset: ").append(Build.MODEL).append("\n");
		bodyText.append("Software: ").append(Build.VERSION.RELEASE).append("\n");
		bodyText.append("App Version: ");
		try {
			// Looks up the version of a fixed package name. If it is not found, the version stays
			// blank but the line still ends with a newline.
			PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo("com.telmezo.ams", 0); 
			bodyText.append(pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) { }
		bodyText.append("\n");
		bodyText.append("App ID: ").append(RemoteGateway.getAppId()).append("\n\n\n");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText.toString());

		startActivity(Intent.createChooser(intent, "Send Email"));
	}
	
	/**
	 * Authorizable hook; this screen shows nothing when a login starts.
	 */
	public void onStartLogin() {
	}
	
	/**
	 * This is how the background LoginTask from initUI reports back. Only the two success statuses
	 * with a non-null channel refresh a label; any other status leaves the labels as they are.
	 */
	public void onLoginResult(int requestCode, int loginStatus, Channel channel, Intent data) {
		// -15100 / -15101: login succeeded or user was already logged in
		if ((loginStatus == -15100 || loginStatus == -15101)
				&& channel != null) {
			updateChannelUsername(channel.getChannelId());
		}
	}

	public void updateChannelUsername(final int channelId) {
		// getView is null before onCreateView returns and after the view is destroyed, so the
		// method returns instead of searching a missing view.
		if (getView() == null) {
			return;
		}
		
		// Only channels 184 and 247 have a label refreshed here. Other ids are ignored.
		switch (channelId) {
		case WibiSessionManager.WIBI_CHANNEL_ID:
		{
			TextView tvWibiEmailAddress = (TextView) getView().findViewById(R.id.wibi_username);
			// A logged-in channel shows its username; otherwise the label shows the login prompt
			// string.
			if (ChannelSessionManager.isUserLoggenIn(channelId)) {
				tvWibiEmailAddress.setText(ChannelSessionManager.getUsername(channelId));
			} else {
				tvWibiEmailAddress.setText(R.string.lstr_facebook_login);
			}
			break;
		}
		case 247: // FilmOn
		{
			TextView tvEmailAddress = (TextView) getView().findViewById(R.id.filmon_username);
			if (ChannelSessionManager.isUserLoggenIn(channelId)) {
				tvEmailAddress.setText(ChannelSessionManager.getUsername(channelId));
			} else {
				tvEmailAddress.setText(R.string.lstr_facebook_login);
			}
			break;
		}
		}
	}
	
	/**
	 * Updates the Facebook username label.
	 */
	public void updateFBUsername() {
		// The public form looks the label up in the fragment's current view.
		updateFBUsername(null);
	}

	/**
	 * The mainView argument exists for initUI, because getView() still returns null while
	 * onCreateView is running.
	 */
	private void updateFBUsername(View mainView) {
		TextView tvFacebookUsername = null;
		if (mainView != null) {
			tvFacebookUsername = (TextView) mainView.findViewById(R.id.facebook_username);
		} else {
			if (getView() == null) {
				return;
			}
			tvFacebookUsername = (TextView) getView().findViewById(R.id.facebook_username);
		}
		
		if (tvFacebookUsername != null) {
			// With no loaded profile the label shows the login prompt; otherwise it shows the
			// profile name.
			if (FacebookFacade.getFacebookProfile() == null) {
				tvFacebookUsername.setText(R.string.lstr_facebook_login);
			} else {
				tvFacebookUsername.setText(FacebookFacade
						.getFacebookProfile().getName());
			}
		}
	}

	/**
	 * UI initiation.
	 *
	 * @param mainView
	 *            the main view
	 */
	private void initUI(View mainView) {

		TextView tvEmailAddress = (TextView) mainView.findViewById(R.id.facebook_username);
		if (tvEmailAddress != null) {
			tvEmailAddress.setTypeface(AmsApplication.fontRegular);
			tvEmailAddress.getPaint().setSubpixelText(true);
		}
		// If the Facebook profile is loaded the user is logged in, otherwise
		// try to load the Facebook profile.
		if (FacebookFacade.getFacebookProfile() == null) {
			FacebookFacade.loadFacebookProfile();
		} else {
			updateFBUsername(mainView);
		}
		
		TextView tvWibiEmailAddress = (TextView) mainView.findViewById(R.id.wibi_username);
		// For WIBI_CHANNEL_ID, a logged-in session shows the username at once. Stored credentials
		// start a background LoginTask with this fragment as the callback, so onLoginResult fills
		// the label later. Otherwise the layout's text stays.
		if (ChannelSessionManager.isUserLoggenIn(WibiSessionManager.WIBI_CHANNEL_ID)) {
			tvWibiEmailAddress.setText(ChannelSessionManager.getUsername(WibiSessionManager.WIBI_CHANNEL_ID));
		} else if (ChannelSessionManager.hasStoredCredentials(WibiSessionManager.WIBI_CHANNEL_ID)) {
			Channel wibi = AmsApplication.getApplication().getSharingService().getChannelById(WibiSessionManager.WIBI_CHANNEL_ID);
			if (wibi != null) {
				new LoginTask(getActivity(), this, wibi, null).execute();
			}
		}
		
		TextView tvFilmOnEmailAddress = (TextView) mainView.findViewById(R.id.filmon_username);
		// Channel 247 gets a label only when already logged in; no background login is tried for
		// it.
		if (ChannelSessionManager.isUserLoggenIn(247)) {
			tvFilmOnEmailAddress.setText(ChannelSessionManager.getUsername(247));
		}
		
		// Highlights a row while it is pressed. For a group, it uses the first child if that is a
		// TextView and the last child if that is an ImageView. It returns false so the touch still
		// reaches the row's click listener.
		final View.OnTouchListener touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				TextView tv = null;
				ImageView chavka = null;
				if (v instanceof TextView) {
					tv = (TextView) v;
				} else if (v instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup) v;
					View firstChild = vg.getChildAt(0);
					if (firstChild instanceof TextView) {
						tv = (TextView) firstChild;
					}
					// For an empty group, getChildAt(-1) returns null, instanceof fails, and no
					// image is chosen.
					if (vg.getChildAt(vg.getChildCount()-1) instanceof ImageView) {
						chavka = (ImageView) vg.getChildAt(vg.getChildCount()-1);
					}
				} else {
					return false;
				}
				
				if (tv != null) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						tv.setTextColor(getResources().getColor(R.color.text_blue));
						if (chavka != null) {
							chavka.setImageResource(R.drawable.chavki_active);
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						tv.setTextColor(getResources().getColor(R.color.body_text));
						if (chavka != null) {
							chavka.setImageResource(R.drawable.chavki);
						}
					}
				}
				return false;
			}
		};
		
		TextView settings_label = (TextView) mainView.findViewById(R.id.settings_label);
		if (settings_label != null) {
			// Large screens use the regular font for the title, other sizes the bold one.
			settings_label.setTypeface(AmsApplication.isXLarge() ? AmsApplication.fontRegular : AmsApplication.fontBold);
			settings_label.getPaint().setSubpixelText(true);
		}
		
		closeButton = (TextView) mainView.findViewById(R.id.close_button);
		if (closeButton != null) {
			closeButton.setOnClickListener(this);
			closeButton.setTypeface(AmsApplication.fontRegular);
			closeButton.getPaint().setSubpixelText(true);
		}
		
		TextView options_label = (TextView) mainView.findViewById(R.id.options_label);
		if (options_label != null) {
			// Section headers follow one pattern: on large screens they use the regular font with
			// the text in upper case; on other sizes they use the bold font and keep the text's
			// case.
			if (AmsApplication.isXLarge()) {
				options_label.setTypeface(AmsApplication.fontRegular);
				options_label.setText(getResources().getText(R.string.lstr_label_options).toString().toUpperCase());
				options_label.getPaint().setSubpixelText(true);
			} else {
				options_label.setTypeface(AmsApplication.fontBold);
				options_label.setText(getResources().getText(R.string.lstr_label_options));
				options_label.getPaint().setSubpixelText(true);
			}
		}
		
		View introLayout = mainView.findViewById(R.id.show_app_intro);
		if (introLayout != null) {
			introLayout.setOnClickListener(this);
			introLayout.setOnTouchListener(touchListener);
		}

		TextView label = (TextView) mainView.findViewById(R.id.show_app_intro_label);
		if (label != null) {
			label.setTypeface(AmsApplication.fontRegular);
			label.getPaint().setSubpixelText(true);
		}
		
		// The tooltips row gets a click listener but no press highlight, and its view must exist
		// because there is no null check.
		mainView.findViewById(R.id.show_tooltips).setOnClickListener(this);
		
		label = (TextView) mainView.findViewById(R.id.show_tooltips_label);
		if (label != null) {
			label.setTypeface(AmsApplication.fontRegular);
			label.getPaint().setSubpixelText(true);
		}
		
		// introLayout is reused for the kids mode row, which also gets no press highlight.
		introLayout = mainView.findViewById(R.id.kids_mode_layout);
		if (introLayout != null) {
			introLayout.setOnClickListener(this);
		}
		kidsModeLabel = (TextView) mainView.findViewById(R.id.kids_mode_label);
		if (kidsModeLabel != null) {
			kidsModeLabel.setTypeface(AmsApplication.fontRegular);
			kidsModeLabel.getPaint().setSubpixelText(true);
		}
		kidsModeCheckbox = (ImageView) mainView.findViewById(R.id.kids_mode_checkbox);
		// Sets the checkbox from the stored kids mode state; kids_mode_checkbox and
		// kids_mode_label must exist in the layout because neither is null-checked here.
		if (AmsApplication.isKidsModeEnabled()) {
			kidsModeCheckbox.setImageResource(R.drawable.tickmark);
			kidsModeLabel.setTextColor(getResources().getColor(R.color.text_blue));
		} else {
			kidsModeCheckbox.setImageResource(R.drawable.tickmark_dis);
			kidsModeLabel.setTextColor(getResources().getColor(R.color.body_text));
		}
		
		options_label = (TextView) mainView.findViewById(R.id.accounts_label);
		if (options_label != null) {
			if (AmsApplication.isXLarge()) {
				options_label.setTypeface(AmsApplication.fontRegular);
				options_label.setText(getResources().getText(R.string.lstr_label_accounts).toString().toUpperCase());
				options_label.getPaint().setSubpixelText(true);
			} else {
				options_label.setTypeface(AmsApplication.fontBold);
				options_label.setText(getResources().getText(R.string.lstr_label_accounts));
				options_label.getPaint().setSubpixelText(true);
			}
		}
		
		mainView.findViewById(R.id.facebook_settings).setOnClickListener(this);
		mainView.findViewById(R.id.facebook_settings).setOnTouchListener(touchListener);
		
		label = (TextView) mainView.findViewById(R.id.facebook_label);
		if (label != null) {
			label.setTypeface(AmsApplication.fontRegular);
			label.getPaint().setSubpixelText(true);
		}
		
		// A channel row is wired and shown only when that channel requires a login; otherwise it
		// is set to GONE.
		if (authorizableChannels != null &&
				authorizableChannels.containsKey(WibiSessionManager.WIBI_CHANNEL_ID)) {
			mainView.findViewById(R.id.wibi_settings).setOnClickListener(this);
			mainView.findViewById(R.id.wibi_settings).setOnTouchListener(touchListener);
			
			label = (TextView) mainView.findViewById(R.id.wibi_label);
			if (label != null) {
				label.setTypeface(AmsApplication.fontRegular);
				label.getPaint().setSubpixelText(true);
			}
			if (tvWibiEmailAddress != null) {
				tvWibiEmailAddress.setTypeface(AmsApplication.fontRegular);
				tvWibiEmailAddress.getPaint().setSubpixelText(true);
			}
			mainView.findViewById(R.id.wibi_settings).setVisibility(View.VISIBLE);
		} else {
			mainView.findViewById(R.id.wibi_settings).setVisibility(View.GONE);
		}
		// The same rule as the WIBI row, applied to channel 247.
		if (authorizableChannels != null &&
				authorizableChannels.containsKey(247)) {
			mainView.findViewById(R.id.filmon_settings).setOnClickListener(this);
			mainView.findViewById(R.id.filmon_settings).setOnTouchListener(touchListener);
			
			label = (TextView) mainView.findViewById(R.id.filmon_label);
			if (label != null) {
				label.setTypeface(AmsApplication.fontRegular);
				label.getPaint().setSubpixelText(true);
			}
			if (tvFilmOnEmailAddress != null) {
				tvFilmOnEmailAddress.setTypeface(AmsApplication.fontRegular);
				tvFilmOnEmailAddress.getPaint().setSubpixelText(true);
			}
			mainView.findViewById(R.id.filmon_settings).setVisibility(View.VISIBLE);
		} else {
			mainView.findViewById(R.id.filmon_settings).setVisibility(View.GONE);
		}

		options_label = (TextView) mainView.findViewById(R.id.personal_label);
		if (options_label != null) {
			if (AmsApplication.isXLarge()) {
				options_label.setTypeface(AmsApplication.fontRegular);
				options_label.setText(getResources().getText(R.string.lstr_label_personal_media).toString().toUpperCase());
				options_label.getPaint().setSubpixelText(true);
			} else {
				options_label.setTypeface(AmsApplication.fontBold);
				options_label.setText(getResources().getText(R.string.lstr_label_personal_media));
				options_label.getPaint().setSubpixelText(true);
			}
		}
		
		mainView.findViewById(R.id.local_media).setOnClickListener(this);
		mainView.findViewById(R.id.local_media).setOnTouchListener(touchListener);

		label = (TextView) mainView.findViewById(R.id.local_media_label);
		if (label != null) {
			label.setTypeface(AmsApplication.fontRegular);
			label.getPaint().setSubpixelText(true);
		}
		
		mainView.findViewById(R.id.local_network).setOnClickListener(this);
		mainView.findViewById(R.id.local_network).setOnTouchListener(touchListener);

		label = (TextView) mainView.findViewById(R.id.local_network_label);
		if (label != null) {
			label.setTypeface(AmsApplication.fontRegular);
			label.getPaint().setSubpixelText(true);
		}
		
		options_label = (TextView) mainView.findViewById(R.id.more_label);
		if (options_label != null) {
			if (AmsApplication.isXLarge()) {
				options_label.setTypeface(AmsApplication.fontRegular);
				options_label.setText(getResources().getText(R.string.lstr_video_details_read_more_label).toString().toUpperCase());
				options_label.getPaint().setSubpixelText(true);
			} else {
				options_label.setTypeface(AmsApplication.fontBold);
				options_label.setText(getResources().getText(R.string.lstr_video_details_read_more_label));
				options_label.getPaint().setSubpixelText(true);
			}
		}
		
		mainView.findViewById(R.id.whats_new).setOnClickListener(this);
		mainView.findViewById(R.id.whats_new).setOnTouchListener(touchListener);

		label = (TextView) mainView.findViewById(R.id.whats_new_label);
		if (label != null) {
			label.setTypeface(AmsApplication.fontRegular);
			label.getPaint().setSubpixelText(true);
		}
		
		mainView.findViewById(R.id.rate_flipps).setOnClickListener(this);
		mainView.findViewById(R.id.rate_flipps).setOnTouchListener(touchListener);

		label = (TextView) mainView.findViewById(R.id.rate_flipps_label);
		if (label != null) {
			label.setTypeface(AmsApplication.fontRegular);
			label.getPaint().setSubpixelText(true);
		}
		
		mainView.findViewById(R.id.about_imediashare).setOnClickListener(this);
		mainView.findViewById(R.id.about_imediashare).setOnTouchListener(touchListener);

		label = (TextView) mainView.findViewById(R.id.about_ims_label);
		if (label != null) {
			label.setTypeface(AmsApplication.fontRegular);
			label.getPaint().setSubpixelText(true);
		}
		
		mainView.findViewById(R.id.report_problem).setOnClickListener(this);
		mainView.findViewById(R.id.report_problem).setOnTouchListener(touchListener);
		label = (TextView) mainView.findViewById(R.id.report_label);
		if (label != null) {
			label.setTypeface(AmsApplication.fontRegular);
			label.getPaint().setSubpixelText(true);
		}
		
		options_label = (TextView) mainView.findViewById(R.id.invite_a_friend_label);
		if (options_label != null) {
			if (AmsApplication.isXLarge()) {
				options_label.setTypeface(AmsApplication.fontRegular);
				options_label.setText(getResources().getText(R.string.lstr_invite_a_friend_title).toString().toUpperCase());
				options_label.getPaint().setSubpixelText(true);
			} else {
				options_label.setTypeface(AmsApplication.fontBold);
				options_label.setText(getResources().getText(R.string.lstr_invite_a_friend_title));
				options_label.getPaint().setSubpixelText(true);
			}
		}
		
		mainView.findViewById(R.id.invite_via_facebook).setOnClickListener(this);
		mainView.findViewById(R.id.invite_via_facebook).setOnTouchListener(touchListener);
		label = (TextView) mainView.findViewById(R.id.invite_via_facebook_label);
		if (label != null) {
			label.setTypeface(AmsApplication.fontRegular);
			label.getPaint().setSubpixelText(true);
		}
		
		mainView.findViewById(R.id.invite_via_email).setOnClickListener(this);
		mainView.findViewById(R.id.invite_via_email).setOnTouchListener(touchListener);
		label = (TextView) mainView.findViewById(R.id.invite_via_email_label);
		if (label != null) {
			label.setTypeface(AmsApplication.fontRegular);
			label.getPaint().setSubpixelText(true);
		}
		
		ImageView cb = (ImageView) mainView.findViewById(R.id.tooltips_checkbox);
		// Only the enabled case is set here; when disabled, the layout's default checkbox image
		// and label color remain.
		if (isTooltipsEnabled()) {
			cb.setImageResource(R.drawable.tickmark);
			((TextView) mainView.findViewById(R.id.show_tooltips_label)).setTextColor(getResources().getColor(R.color.text_blue));
		}
		
		// progress_container must exist in the layout. Its listener returns true, so it consumes
		// taps meant for rows underneath.
		progressView = mainView.findViewById(R.id.progress_container);
		// Swallow touches while the progress overlay is shown
		progressView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		errorMsg = mainView.findViewById(R.id.error_msg);
	}
	
	/**
	 * Checks if tooltips are enabled
	 */
	private boolean isTooltipsEnabled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
		
		// Tooltips count as enabled only while none of the three overlay flags is true, and
		// missing keys read as false. For example, if only IS_OVERLAY_MUSIC_CONSUMED is true, the
		// result is false.
		return !prefs.getBoolean("IS_OVERLAY_PHOTOS_CONSUMED", false) && 
				!prefs.getBoolean("IS_OVERLAY_MUSIC_CONSUMED", false) && 
				!prefs.getBoolean("IS_OVERLAY_REMOTE_VIDEO_CONSUMED", false);
	}
	
	
	/**
	 * Uses the fragment's own startActivityForResult with 1017, so the result comes back to this
	 * fragment rather than only to the activity.
	 */
	protected void showAppIntro() {
		Intent intent = null;
		if(AmsApplication.isXLarge()){
			intent = new Intent(getActivity(), TroubleShootActivityXLarge.class);
		} else{
			intent = new Intent(getActivity(), TroubleShootActivity.class);
		}
		startActivityForResult(intent, 1017);
	}

	/**
	 * Disabling writes all three flags as true. Enabling removes them, so the false defaults apply
	 * again. A mixed state counts as disabled, so one toggle enables tooltips and clears every
	 * flag.
	 */
	private void toggleTooltips() {
		// It relies on getView(), which is non-null because the method is reached only from
		// onClick on a visible row.
		ImageView cb = (ImageView) getView().findViewById(R.id.tooltips_checkbox);
		TextView tooltipsLabel = (TextView)  getView().findViewById(R.id.show_tooltips_label);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
		SharedPreferences.Editor editor = prefs.edit();
		if (isTooltipsEnabled()) {
			editor.putBoolean("IS_OVERLAY_PHOTOS_CONSUMED", true);
			editor.putBoolean("IS_OVERLAY_MUSIC_CONSUMED", true);
			editor.putBoolean("IS_OVERLAY_REMOTE_VIDEO_CONSUMED", true);
			
			cb.setImageResource(R.drawable.tickmark_dis);
			tooltipsLabel.setTextColor(getResources().getColor(R.color.body_text));
		} else {
			editor.remove("IS_OVERLAY_PHOTOS_CONSUMED");
			editor.remove("IS_OVERLAY_MUSIC_CONSUMED");
			editor.remove("IS_OVERLAY_REMOTE_VIDEO_CONSUMED");
			
			cb.setImageResource(R.drawable.tickmark);
			tooltipsLabel.setTextColor(getResources().getColor(R.color.text_blue));
		}
		editor.commit();
	}

	/**
	 * Checks internet connection.
	 *
	 * @return false if there is no connection
	 */
	protected boolean checkNetwork() {
		// Shows the same offline toast as the onClick paths, but returns the result so a caller
		// can stop early.
		if (!NetworkUtil.isOnline()) {
			CommonUtil.showToast(getActivity(),
					getString(R.string.lstr_no_internet_connection),
					Toast.LENGTH_LONG);
			return false;
		}

		return true;
	}
	
	/**
	 * Opens the app's market details page. If no app can handle the link,
	 * ActivityNotFoundException is caught and the tap does nothing.
	 */
	private void rateFlipps() {
		String url = "market://details?id=com.telmezo.ams";
        Intent rate = new Intent(Intent.ACTION_VIEW);
        try {
            rate.setData(Uri.parse(url));
        } catch(Exception e) { }
        try {
            startActivity(rate);
        } catch (ActivityNotFoundException e) {
            // No app can open the market link
        }
	}
	
	/**
	 * Toggles no internet connection error message.
	 *
	 * @param visible
	 *            the visible
	 */
	protected void toggleNoInternetError(boolean visible) {
		// errorMsg is null until initUI assigns it, and the check keeps earlier calls harmless.
		if (errorMsg != null) {
			errorMsg.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

}
