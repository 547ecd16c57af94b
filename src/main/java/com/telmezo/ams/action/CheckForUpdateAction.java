/*
 * Asks the server for the latest app version, sending device and session details, and applies the
 * settings it returns in response headers. run hands off to runSyncronized, which fills
 * AmsProperties, encrypts it into the requested file name, and reads the headers before the body.
 * A SUSPEND header closes the Activity. Otherwise the body is read as a float version and compared
 * with the installed versionName, and a newer server version posts ShowUpdateDialogAction to the
 * UI thread. Any exception ends the check with no message.
 */
package com.telmezo.ams.action;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.ui.HomeActivity;
import com.telmezo.ams.upnp.UPnP;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.IOUtils;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ParamCrypt;
import com.telmezo.ams.util.StringUtil;
import com.facebook.Session;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckForUpdateAction extends AmsAction {
	/**
	 * Shared by all instances. Once it is set, later calls return at once, even if the earlier
	 * attempt failed partway.
	 */
	private static boolean executed = false;
	
	public CheckForUpdateAction(Activity context) {
		super(context);
	}

	@Override
	public void run() {
		runSyncronized();
	}

	public void runSyncronized() {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			if (!NetworkUtil.isOnline() || executed) {
				return;
			}
			executed = true;
			// Blocks the calling thread for a second, and the network I/O that follows must not
			// run on the UI thread either.
			Thread.sleep(1000);
			// versionName must parse as a float for the comparison below. A missing package throws
			// and ends the check.
			String curVersionStr = context.getPackageManager().getPackageInfo("com.telmezo.ams", 0).versionName;
									
			// Get the most recent version from server.
			
			String basePath = RemoteGateway.appBase();
			AmsProperties params = AmsProperties.getDefaultInstance();
			params.setProperty("a", "S");
			// The key l is dropped so it is not sent with this request.
			params.remove("l");
			params.setProperty("s", UPnP.createSessionId());
			params.setProperty("y", "Android");
			// Telephony details are optional: any failure here only leaves those keys out.
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String simOperator = telephonyManager.getSimOperator();
				params.setProperty("o", simOperator);
				String operatorName = telephonyManager.getNetworkOperator();
				if (operatorName != null) {
					params.setProperty("w", operatorName);
				}
			} catch (Throwable t) {
				
			}
			
			try {
				WifiManager wifiManager = (WifiManager)AmsApplication.getContext().getSystemService(Context.WIFI_SERVICE);
				// The MAC address is sent only as an MD5 hash, under both h and k. Any failure
				// skips both keys.
				String hwAddress = StringUtil.md5(wifiManager.getConnectionInfo().getMacAddress());
				params.setProperty("h", hwAddress);
				params.setProperty("k", hwAddress);
			} catch (Throwable t) {
				
			}
			
			Session session = Session.getActiveSession();
			// An access token is added only when a login session exists and is open.
			if (session != null && session.getState().isOpened()) {
				params.setProperty("q", session.getAccessToken());
			}

			params.setProperty("p", Build.MANUFACTURER);
			params.setProperty("m", Build.MODEL);
			params.setProperty("f", Build.VERSION.RELEASE);

			String filename = ParamCrypt.encrypt(params);
			// The encrypted parameters form the file name, so the URL is the base path, then that
			// name, then ".info".
			String url = basePath + filename + ".info";
			
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			// A connect or read taking over 15 seconds throws and ends the check.
			conn.setConnectTimeout(15000);
		    conn.setReadTimeout(15000);
			is = conn.getInputStream();
			
			// Extract GW session id if present
			String sessionId = conn.getHeaderField("IMS-SESS-ID");
			// The gateway session id is stored first, then the sharing service search is started.
			if (sessionId != null) {
				AmsApplication.getApplication().setGWSessionId(sessionId);
				AmsApplication.getApplication().getSharingService().search();
			}
			String ytFormulasLastUpdate = conn.getHeaderField("IMS-FORMULAS-UPD");
			if (ytFormulasLastUpdate != null) {
				// A non-numeric value throws NumberFormatException, which skips everything after
				// it, including the version check.
				AmsApplication.getApplication().setFormulasLastUpdate(Long.parseLong(ytFormulasLastUpdate));
			}
			String ytDS = conn.getHeaderField("IMS-YT-DS");
			// Defaults to false, so a missing header also turns direct streaming off. Only "true",
			// in any case, turns it on.
			boolean youtubeDirectStreaming = false;
			if (ytDS != null) {
				youtubeDirectStreaming = ytDS.equalsIgnoreCase("true");
			}
			AmsApplication.getApplication().setYoutubeDS(youtubeDirectStreaming);
			String suspended = conn.getHeaderField("SUSPEND");
			// Any SUSPEND header, whatever its value, closes the Activity and skips the version
			// check.
			if (suspended != null) {
				context.finish();
				return;
			}

			float curVersion = Float.valueOf(curVersionStr).floatValue();
			// The body must hold only a number. For example, "1.2" against installed "1.1" shows
			// the update dialog. Versions compare as decimals, so "1.10" counts as lower than
			// "1.9".
			float newVersion = Float.valueOf(IOUtils.readStream(is)).floatValue();
			
			if (newVersion > curVersion) {
				ShowUpdateDialogAction showUpdate = new ShowUpdateDialogAction(context);
				// Dialogs must be built on the UI thread, so the action is posted there.
				context.runOnUiThread(showUpdate);
			} else {
				// Check if What's New dialog should be shown
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
				String version = prefs.getString("whatsNewPref", null);
				boolean showIt = false;
				
				// On first run the installed version is recorded under whatsNewPref as the one
				// already seen.
				if (version == null) {
					SharedPreferences.Editor editor = prefs.edit();
					
					// This is how we remember the version the user has seen.
					editor.putString("whatsNewPref", curVersionStr);
					editor.commit();
				} else {
					float dbVersion = Float.valueOf(version).floatValue();
					
					if (curVersion > dbVersion) {
						showIt = true;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// The stream and the connection are released even after an early return or an error.
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
