/*
 * Acts as the entry screen for content shared into the app. It shows a splash, collects a shared
 * URI from the launching intent, waits for the bound sharing service to create its server, starts
 * sharing, and then either opens a controller for that item or shows the user guide. Work flows
 * from onResume through resume(), whose background thread polls the service and posts event
 * messages to iHandler, so serverStartSucceeded runs on the UI thread. The static sharedUri and
 * isStarting carry state across instances, and shutdown() stops the player, sharing and related
 * activities, and finally kills the process.
 */
package com.telmezo.ams;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmezo.ams.action.CheckForUpdateAction;
import com.telmezo.ams.player.RemotePlayer;
import com.telmezo.ams.receiver.NetworkStateReceiver;
import com.telmezo.ams.service.ISharingService;
import com.telmezo.ams.service.ISharingServiceListener;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.ui.AmsActivity;
import com.telmezo.ams.ui.SharingServiceListenerAdapter;
import com.telmezo.ams.ui.UserGuideActivity;
import com.telmezo.ams.ui.xlarge.UserGuideActivityXLarge;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.HttpUtils;
import com.telmezo.ams.util.IOUtils;
import com.telmezo.ams.util.LogWrapper;
import com.telmezo.ams.util.NetworkUtil;
import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class MainActivity extends AmsActivity implements AmsManager.AmsEventListener {

	private static final String TAG = "IMS:MainActivity";

	/**
	 * Request code for the controller, guide and remote-control screens; when one returns with any
	 * result other than AUTO_SHUTDOWN, the session end is reported and the app shuts down.
	 */
	public static final int ACTIVITY_CODE_MAIN = 100;

	/**
	 * Request code for the store intent; its return always shuts the app down.
	 */
	public static final int ACTIVITY_CODE_BUY_NOW = 101;

	/**
	 * Static, so it outlives this activity; it is set by checkForSharedItem and read by
	 * startServer and serverStartSucceeded to choose between opening an item and showing the user
	 * guide.
	 */
	public static Uri sharedUri;

	/**
	 * Holds the most recently shown alert dialog.
	 */
	private Dialog dialog;

	/**
	 * Per-instance guard that keeps startServer from starting sharing more than once.
	 */
	private boolean startingUp = false;

	/**
	 * Set when the shared URI is taken from a url query parameter rather than from the data URI
	 * itself.
	 */
	private boolean widgetMode = false;

	/**
	 * Static guard that allows only one startup thread across resumes; onCreate clears it.
	 */
	private static boolean isStarting = false;
	
	/**
	 * Created on the UI thread, so every message posted here from service callbacks or the startup
	 * thread is handled on the UI thread; only what 1001 with arg1 0 leads to any action.
	 */
	private Handler iHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				handleSharingServiceEvent(msg.arg1);
				break;
			}
		}

		private void handleSharingServiceEvent(int eventCode) {
			switch (eventCode) {
			case 0:
				serverStartSucceeded();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// make sure we are actually receiving an action for sharing...
		Intent intent = getIntent();
		// A launch without an action is closed at once, before any layout or state is set up.
		if (intent.getAction() == null) {
			finish();
			return;
		}

		// Clears the static guard so that a new instance may start the startup thread again.
		isStarting = false;
	    // Layout and setup are skipped when the orientation does not suit the screen size, that is
	    // landscape on a normal screen or portrait on an xlarge one; onResume applies the same
	    // test and then skips resume().
	    if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && !AmsApplication.isXLarge() ||
	    		(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && AmsApplication.isXLarge())){
	    }else {
			setContentView(R.layout.splash);
			
			// From API 10 up, lifts the thread policy so that network work on the UI thread, such
			// as redirect following in checkForSharedItem and the purchase lookup, is not
			// rejected.
			if (Build.VERSION.SDK_INT > 9) {
			      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			      StrictMode.setThreadPolicy(policy);
			    }
			
			String versionName = "";
			try {
				// The version name is written into the logo_image view when that view exists in
				// the loaded layout; a missing package is ignored.
				versionName = getPackageManager().getPackageInfo("com.telmezo.ams", 0).versionName;
				if (findViewById(R.id.logo_image) != null) {
					TextView tv = (TextView) findViewById(R.id.logo_image);
					tv.setText(versionName);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			// Check which logo we should use
			if(AmsApplication.isPremium()){
				// Premium and lite builds use different splash art; xlarge screens get it as a
				// background, other screens on the splash logo image.
				if(AmsApplication.isXLarge())
					findViewById(R.id.share_main).setBackgroundResource(R.drawable.splash_screen);
				else
					((ImageView)findViewById(R.id.splash_logo)).setImageResource(R.drawable.splash_logo_hd);
			} else{
				if(AmsApplication.isXLarge())
					findViewById(R.id.share_main).setBackgroundResource(R.drawable.splash_screen_lite);
				else
					((ImageView)findViewById(R.id.splash_logo)).setImageResource(R.drawable.splash_logo_lite);
			}
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
			SharedPreferences.Editor editor = settings.edit();
			// The install date is written only once, on the first launch while the stored value is
			// still 0; showInterstitialAd later measures the ad-free first day from it.
			if (settings.getLong("installDatePref", 0) == 0) {
				editor.putLong("installDatePref", new Date().getTime());
				editor.commit();
			}
			
			AmsManager.getInstance();
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();

	    if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && !AmsApplication.isXLarge() ||
	    		(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && AmsApplication.isXLarge())) {
	    }else{
	    	// Startup runs on every resume, but the static isStarting guard inside resume() keeps
	    	// it to one startup thread.
	    	resume();
	    }
	    
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Check the orientation
	    if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && !AmsApplication.isXLarge() || 
	    		(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && AmsApplication.isXLarge())){
	    	
	    } else{
	    }
	    
	}
	        
	/**
	 * No managed dialogs are built here; the dialogs in this class are created and shown directly.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		return null;
	}
	
	/**
	 * Runs the startup chain: network check, reading the shared item, storage check, then a
	 * background thread. If either check fails, a dialog is shown and nothing starts; the storage
	 * dialog's retry calls this method again.
	 */
	private void resume(){
		if (checkNetworkState()) {
			checkForSharedItem();
			
			if (checkSDCard() && !isStarting) {

				isStarting = true;
				// Runs off the UI thread because it blocks in 200 ms polling loops; results reach
				// the UI only through iHandler messages.
				new Thread() {
					public void run() {
						try {
							// first we wait for this device to bind to the
							// remote service
							while (!AmsApplication.getApplication()
									.serviceConnected()) {
								Thread.sleep(200);
							}
							
							// If sharing is already running, event 0 is posted at once so that
							// serverStartSucceeded runs without the server being started again.
							if(AmsManager.getInstance().isSharing()){
								Message startMsg = Message.obtain(iHandler, 1001,
										0, -1);
								startMsg.sendToTarget();
							}
							else{
								// Initializes the service, then polls until it reports that its
								// server is created.
								AmsApplication.getApplication().getSharingService().initialize();
		
								// repeats until the server is created
								while (!AmsApplication.getApplication()
										.getSharingService().isServerCreated()) {
									Thread.sleep(200);
								}
								
								// check again if sharing has started in the meantime
								if (AmsManager.getInstance().isSharing()) {
									Message startMsg = Message.obtain(iHandler, 1001,
											0, -1);
									startMsg.sendToTarget();
		
								} else {
									// The listener is registered before startServer so that the
									// sharing-started callback cannot be missed; that callback
									// then posts event 0.
									registerSharingServerListener();
									// finally we start the server - to call startup
									// operations on the sharing service
									startServer();
								}
							}

						} catch (Exception e) {
							// Any failure, including an interruption while polling, is only
							// logged; isStarting is left set, so a new try needs a new onCreate.
							Log.e(TAG, "error: " + e.getMessage(), e);
						}
					}
				}.start();
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Check the orientation
	    if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && !AmsApplication.isXLarge() || 
	    		(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && AmsApplication.isXLarge())){
	    } else{
	    	
	    }
	}

	@SuppressWarnings("unused")
	private String createStartupMessage(int eventCode) {
		String startupMsg = null;
		switch (eventCode) {
		case 0:
			startupMsg = getString(R.string.lstr_boot_loading_local_photos_message);
			break;
		case 1:
			startupMsg = getString(R.string.lstr_boot_loading_local_music_message);
			break;
		case 2:
			startupMsg = getString(R.string.lstr_boot_loading_local_videos_message);
			break;
		case 3:
			startupMsg = getString(R.string.lstr_boot_loading_facebook_message);
			break;
		case 4:
			startupMsg = getString(R.string.lstr_boot_loading_picasa_message);
			break;
		case 5:
			startupMsg = getString(R.string.lstr_boot_loading_online_videos_message);
			break;
		case 100:
			startupMsg = getString(R.string.lstr_boot_starting_service_message);
			break;
		case -1:
		default:
			startupMsg = getString(R.string.lstr_boot_initializing_message);
			break;
		}
		return startupMsg;
	}

	/**
	 * Returns true only when external storage is mounted; otherwise it shows a non-cancelable
	 * dialog whose retry runs resume() again and whose cancel shuts the app down.
	 */
	private boolean checkSDCard() {
		final boolean sdCardAvailable = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		if (!sdCardAvailable) {
			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.lstr_sdcard_error_dialog_title))
					.setMessage(
							getString(R.string.lstr_sdcard_error_dialog_message))
					.setPositiveButton(
							getString(R.string.lstr_button_retry_title),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									resume();
								}
							})
					.setNegativeButton(
							getString(R.string.lstr_button_cancel_title),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									shutdown();
								}
							}).setCancelable(false).show();
		}

		return sdCardAvailable;
	}

	/**
	 * Returns false when there is no connection, after showing a dialog whose only button shuts
	 * the app down.
	 */
	private boolean checkNetworkState() {
		boolean result = true;
		if (NetworkUtil.ConnectionType.NO_CONNECTION.equals(NetworkUtil.getConnectionType())) {

			dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lstr_noconnection_warning_title))
				.setMessage(getString(R.string.lstr_noconnection_warning_text))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						shutdown();	
						
					}
				}).setCancelable(false)
				.show(); 
			
			result = false;// needs to exit because we need the connection
		}
		
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A return with AUTO_SHUTDOWN means shutdown() already finished that activity, so only
		// other results report the end of session and shut down, which avoids a second shutdown.
		if(requestCode == ACTIVITY_CODE_MAIN){
			if(resultCode != AUTO_SHUTDOWN){
				sendEndSession();
				shutdown();
			}
		}
		// Returning from the store ends the app whatever the result.
		if(requestCode == ACTIVITY_CODE_BUY_NOW){
			shutdown();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back always shuts the whole app down; every other key returns false without reaching the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			shutdown();
			result = true;
		} 
		return result;
	}

	/**
	 * The player and sharing are stopped and the application shut down before the activities
	 * finish, and killProcess comes last because nothing after it runs; tracked activities are
	 * given AUTO_SHUTDOWN as their result.
	 */
	private void shutdown() {
		FlurryAgent.onEndSession(MainActivity.this);
		if(RemotePlayer.isActive()){
			RemotePlayer player = RemotePlayer.getInstance();
			try {
				// A RemoteException from the remote player is ignored so that shutdown continues.
				player.stop();
			} catch (RemoteException e) {
			}
		}
		AmsManager.getInstance().stopSharing();
		AmsApplication.getApplication().shutdown();
		// finish this activity and the opened ones from network state receiver
		List<Activity> activities = NetworkStateReceiver.getInstance().getRunningActivities();
		if (activities != null) {
			for (Activity activity : activities) {
				activity.setResult(AUTO_SHUTDOWN);
				activity.finish();
			}
		}
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());		
	}
	
	@Override
	protected void onStart() {
		// Each start opens an analytics session with the application's key; shutdown() ends it.
		super.onStart();
		//Start Flurry Session
		FlurryAgent.onStartSession(MainActivity.this, AmsApplication.getFlurryKey());
	}

	/**
	 * Called from the startup thread; startingUp turns any later call into a no-op.
	 */
	private void startServer() {
		if (!startingUp) {
			startingUp = true;
			// special treatment for wifi ip
			if (NetworkUtil.ConnectionType.WIFI.equals(NetworkUtil.getConnectionType())) {
				// On Wi-Fi, the service is given the connection's IPv4 address as the int from
				// WifiInfo; a RemoteException is ignored.
				WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				/* Get the 32 bit IP address */
				int ipAddress = wm.getConnectionInfo().getIpAddress();
				try {
					AmsApplication.getApplication().getSharingService().setServerIp(ipAddress);
				} catch (RemoteException e) {
				}
			}
			// The first argument is true only when no item was shared.
			AmsManager.getInstance().startSharing(sharedUri == null, true);
		}
	}

	/**
	 * Collects the shared URI from the extras first and then from the intent data, which overrides
	 * the extras when present. sharedUri is only assigned here, never cleared, so a value from an
	 * earlier launch stays unless it is replaced.
	 */
	private void checkForSharedItem() {
		if (getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			Uri uri = null;
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				// EXTRA_STREAM may arrive as a String, which is parsed; anything else is cast to
				// Uri.
				Object streamObject = extras.get(Intent.EXTRA_STREAM);
				if (streamObject instanceof String) {
					uri = Uri.parse((String) streamObject);
				} else {
					uri = (Uri) streamObject;
				}
			} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
				String sharedText = extras.getString(Intent.EXTRA_TEXT);
				// Text is used only when it contains that video site's host; any other text is
				// ignored.
				if (sharedText.indexOf("youtube.com") != -1) {
					// use http instead of https
					if (sharedText.startsWith("https")) {
						sharedText = "http" + sharedText.substring(5);
					}
					uri = Uri.parse(sharedText);
				}
				
			}
			if(uri!= null){
				sharedUri = uri;
				
			}
		}

		if (getIntent().getData() != null) {
			Uri uri = getIntent().getData();
			// if we have redirects we need to unroll them
			if(uri.toString().startsWith("http")){
				// HTTP and HTTPS links are resolved to their final target before the scheme checks
				// below; this network call runs on the UI thread, which the relaxed thread policy
				// allows.
				uri = HttpUtils.followRedirectsOf(uri);
			}
			
			if ("ims".equals(uri.getScheme())) {
				if ("play".equals(uri.getHost())) {
					widgetMode = true;
					String videoURL = uri.getQueryParameter("url");
					if (videoURL != null && videoURL.length() > 7
							&& videoURL.startsWith("http")) {
						sharedUri = Uri.parse(videoURL);
					}
					String contentType = uri.getQueryParameter("ct");
					if (contentType != null && contentType.length() > 0) {
						getIntent().setType(contentType);
					}
				}
			} else if(uri.toString().toLowerCase().indexOf("mediashare-site.example") != -1){
				String videoURL = uri.getQueryParameter("url");
				if (videoURL != null && videoURL.length() > 7
						&& videoURL.startsWith("http")) {
					sharedUri = Uri.parse(videoURL);
				}
				widgetMode = true;
			} else {
				// Any other data URI is shared as it is.
				sharedUri = uri;
			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Runs on the UI thread through iHandler. The listener is unregistered because no further
	 * startup events are needed; then either the shared item is opened or the user guide is shown.
	 */
	private void serverStartSucceeded(){
        
		//create notification
        (AmsApplication.getApplication()).showNotification();
		
		AmsManager.getInstance().registerNetworkStateReceiver();
		AmsManager.getInstance().registerSDCardStateReceiver();
		
		unregisterSharingServerListener();
		
		if (sharedUri != null) {
			boolean isUrlDisabled = false;
			if (isUrlDisabled && !widgetMode) {
				showPurchaseDialog();
			} else {
				try {
					//check if a new update is available
					CheckForUpdateAction checker = new CheckForUpdateAction(this);
					// The update check runs synchronously before the item is created.
					checker.runSyncronized();
					// The intent type, which ct may have set, is passed along for item creation.
					ControllerItem selectedItem = AmsApplication
							.getApplication().getSharingService().createSingleItem(
									sharedUri, getIntent().getType());
					if (selectedItem != null) {
						startController(selectedItem, 0,
								selectedItem.getParentID(), ACTIVITY_CODE_MAIN, false);
					} else {
						// When the service returns no item, a toast is shown and shutdown follows
						// after a 2 s delay on a separate thread, so the toast can appear first.
						Toast.makeText(MainActivity.this,
							"This content is not available for streaming",
							Toast.LENGTH_LONG).show();
						new Thread() {
							public void run() {
								try {
									Thread.sleep(2000);
								} catch (Exception e) {
								}
								shutdown();

							}
						}.start();
					}
				} catch (Exception ex) {
					// Ends the same way as a null item: a toast, then shutdown after 2 s.
					Log.w(TAG, "Error creating item.", ex);
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast
									.makeText(
											MainActivity.this,
											"This content is not available for streaming",
											Toast.LENGTH_LONG).show();
						}
					});
					new Thread() {
						public void run() {
							try {
								Thread.sleep(2000);
							} catch (Exception e) {
							}
							shutdown();

						}
					}.start();
				}
			}
		} else {
			// show the user guide
			Intent intent = null;
			// xlarge screens get their own guide activity.
			if (AmsApplication.isXLarge()) {
				intent = new Intent(this, UserGuideActivityXLarge.class);
			} else {
				intent = new Intent(this, UserGuideActivity.class);
			}
			showInterstitialAd(intent);
		}
	}
	
	/**
	 * Within 86,400,000 ms (24 hours) of the stored install date, the guide opens directly; for
	 * example, 10 hours after install gives 36,000,000 < 86,400,000. After that, the interstitial
	 * is loaded and shown when received, and the guide opens when the ad is dismissed or fails to
	 * load.
	 */
	private void showInterstitialAd(final Intent intent){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
		long installDate = settings.getLong("installDatePref", 0);
		if (System.currentTimeMillis() - installDate < 86400000) {
			startActivityForResult(intent, ACTIVITY_CODE_MAIN);
		} else {
			final InterstitialAd intestitial = new InterstitialAd(this, "YOUR_ADMOB_PUBLISHER_ID");
			AdRequest request = new AdRequest();
			intestitial.loadAd(request);
			intestitial.setAdListener(new AdListener() {

				public void onReceiveAd(Ad ad) {
					intestitial.show();
				}

				public void onPresentScreen(Ad ad) {}

			    public void onLeaveApplication(Ad ad) {}

			    public void onDismissScreen(Ad ad) {
			    	startActivityForResult(intent, ACTIVITY_CODE_MAIN);
			    }

				@Override
				public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
					startActivityForResult(intent, ACTIVITY_CODE_MAIN);
				}

			});
		}
	}

	@Override
	public void onDialogCanceled() {
		// Cancelling the dialog ends the app, as does onInnerDialogCanceled below.
		shutdown();
	}
	@Override
	public void onInnerDialogCanceled() {
		shutdown();
	}

	@Override
	public void startRemoteControl(Intent intent) {
		// Remote control screens use ACTIVITY_CODE_MAIN, so their return is handled like the
		// controller's in onActivityResult.
		startActivityForResult(intent, ACTIVITY_CODE_MAIN);
	}

	@Override
	public void amsEventReceived(int eventCode, Object payload) {
		// Manager events use the same 1001 message as the service listener, so event code 0 from
		// either source triggers serverStartSucceeded.
		Message eventMsg = Message.obtain(iHandler, 1001,
				eventCode, -1);
		eventMsg.sendToTarget();
	}
	
	/**
	 * Result code set on the activities that shutdown() finishes; onActivityResult skips its own
	 * shutdown for this code.
	 */
	private static final int AUTO_SHUTDOWN = -15000;

	/**
	 * Service callbacks may arrive off the UI thread, so each becomes an iHandler message: started
	 * is 0, stopped 1, server created 2048, and failure 1024 with the flag in arg2.
	 */
	private final ISharingServiceListener.Stub iSharingServiceListener = new SharingServiceListenerAdapter() {

		@Override
		public void onSharingStarted() {
			sendAmsEventMessage(0);
		}

		@Override
		public void onSharingStopped() {
			sendAmsEventMessage(1);
		}

		@Override
		public void onSharingOperationFailed(int failureFlag) {
			sendAmsErrorMessage(failureFlag);
		}
		
		private void sendAmsEventMessage(int eventCode) {
			Message eventMsg = Message.obtain(iHandler, 1001,
					eventCode, -1);
			eventMsg.sendToTarget();
		}

		private void sendAmsErrorMessage(int errorCode) {
			Message eventMsg = Message.obtain(iHandler, 1001,
					1024, errorCode);
			eventMsg.sendToTarget();
		}

		@Override
		public void onMediaServerCreated() {
			sendAmsEventMessage(2048);
		}

		@Override
		public boolean equals(Object another) {
			// always reports equal to any other object
			return true;
		}
		
		@Override
		public void onStartupProgressChange(int progress) {
			// Progress is sent as what 1004 with the progress in arg1; iHandler's switch has no
			// case for 1004.
			Message eventMsg = Message.obtain(iHandler, 1004,
					progress, -1);
			eventMsg.sendToTarget();
		}
	};
	
	/**
	 * Does nothing when the service is not bound; a RemoteException is logged and not rethrown.
	 */
	private void registerSharingServerListener() {
		ISharingService iSharingService = AmsApplication.getApplication().getSharingService();
		if (iSharingService != null) {
			try {
				iSharingService.registerSharingListener(iSharingServiceListener);
			} catch (RemoteException e) {
				LogWrapper.e(TAG, " registerSharingServerListener failed with:"+e.getMessage());
			}
		}
	}
	
	private void unregisterSharingServerListener() {
		ISharingService iSharingService = AmsApplication.getApplication().getSharingService();
		if (iSharingService != null) {
			try {
				iSharingService.unregisterSharingListener(iSharingServiceListener);
			} catch (RemoteException e) {
				LogWrapper.e(TAG, " unregisterSharingServerListener failed with:"+e.getMessage());
			}
		}
	}
	
	/**
	 * Reports the end of a session as action E plus the six item counts at indices 0 to 5 of
	 * getItemsCount, under P, M, V, B, D and E. If the counts fail, the report is still sent
	 * without them; any sending error is swallowed.
	 */
	private void sendEndSession() {
		try {
			AmsProperties params = AmsProperties.getDefaultInstance();
			params.setProperty("a", "E");
			try {
				int[] itemsCount = AmsApplication.getApplication().getSharingService().getItemsCount();
				params.setProperty("P", String.valueOf(itemsCount[0]));
				params.setProperty("M", String.valueOf(itemsCount[1]));
				params.setProperty("V", String.valueOf(itemsCount[2]));
				params.setProperty("B", String.valueOf(itemsCount[3]));
				params.setProperty("D", String.valueOf(itemsCount[4]));
				params.setProperty("E", String.valueOf(itemsCount[5]));
			} catch (Exception ex) {
				Log.w(TAG, "Failed to get items count. "+ex.getMessage(), ex);
			}
			
			RemoteGateway.send(params);
		} catch (Exception ex) {}
	}
	
	/**
	 * Non-cancelable dialog: accept looks up a store address, cancel shuts the app down.
	 */
	private void showPurchaseDialog(){
		dialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.lstr_app_name))
		.setMessage(getString(R.string.lstr_go_premium_description))
		.setPositiveButton(
				getString(R.string.lstr_go_premium_title),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						
						// Fallback used when the request below throws before the Location header
						// is read.
						String redirectUrl = "market://details?id=com.telmezo.amspremium";
						try{
							URL url = new URL("http://ims-cache.example:8080/ims/buy.jsp" +
									"?v="+AmsApplication.getVersion() +
									"&t="+AmsApplication.getApplicationId() +
									"&y=Android");
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
							// Redirects are not followed, so the redirect response's Location
							// header gives the store address; if the response has no such header,
							// the value becomes null and the app shuts down instead.
							urlConnection.setInstanceFollowRedirects(false);
							redirectUrl = urlConnection.getHeaderField("Location");
							IOUtils.readStream(urlConnection.getInputStream());
						}catch (Exception e) {
							Log.w(TAG, "Failed to get market url", e);
						}
						if(redirectUrl != null && !"".equals(redirectUrl)){
							Intent marketIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(redirectUrl));
							// BUY_NOW makes the return from the store shut the app down.
							startActivityForResult(marketIntent, ACTIVITY_CODE_BUY_NOW);
						} else{
							shutdown();
						}
					}
				}).setNegativeButton(
				getString(R.string.lstr_button_cancel_title),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						shutdown();
					}
				}).setCancelable(false).show();
	}
}
