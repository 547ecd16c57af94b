/*
 * Handles push notifications delivered through the Parse library and does nothing at all for
 * application ids 10 and 11. When a push arrives, the superclass posts it, and then the app either
 * clears every notification or raises a badge count. The app counts as in the foreground when the
 * sharing service is started and AmsApplication.isInBackground is false. The badge count and the
 * latest push's url are kept in the default SharedPreferences, and the static methods read, reset
 * or reopen them. Opening a push in the background launches MainActivity, with the push's url as
 * intent data when it has one.
 */
package com.telmezo.ams.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.MainActivity;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.qs.samsungbadger.Badge;

import org.json.JSONException;
import org.json.JSONObject;

public class AmsPushReceiver extends ParsePushBroadcastReceiver {

	/**
	 * The superclass is not called, so MainActivity is started only by the two handle methods
	 * below.
	 */
	@Override
	protected void onPushOpen(Context context, Intent intent) {
		// push notifications are ignored for application ids 10 and 11
		if(AmsApplication.getApplicationId() == 10 ||
		AmsApplication.getApplicationId() == 11) {
			return;
		}
		
		// This is the same test as in onPushReceive, so a push opened while the app is in the
		// foreground only removes the notifications.
		boolean foreground = AmsApplication.getApplication().isSharingServiceStarted() && !AmsApplication.isInBackground;
		if(foreground) {
			//if it is in foreground do the same as for push receive
			NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// cancelAll removes every notification this app has posted, not only the one that was
			// tapped.
			nMgr.cancelAll();
		} else {
			//not foreground
			//track the app opening
			ParseAnalytics.trackAppOpenedInBackground(intent);
	        
	        //get JSON data
			String uri = getIntentUri(intent);
	    	
	        // A url that is empty or only whitespace is treated as absent and gives a plain
	        // launch.
	        if(uri == null || uri.trim().length() == 0) {
	        	//just run application
	        	handleNormalAppLaunch(context);		        	
	        } else {
	        	//there is an URI, pass it to the main activity
	        	handleUrl(uri, context);
		    }
		}
	}

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		if(AmsApplication.getApplicationId() == 10 ||
		AmsApplication.getApplicationId() == 11) {
			return;
		}
		
		// The superclass posts the notification before the foreground check, so in the foreground
		// it is posted and then removed at once by cancelAll.
		super.onPushReceive(context, intent);

		boolean foreground = AmsApplication.getApplication().isSharingServiceStarted() && !AmsApplication.isInBackground;
		if(foreground) {
			NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nMgr.cancelAll();
		} else {
			//increment badge counter
			incrementBadgeCounter(context, intent);
		}
	}

	@Override
	protected Class<? extends Activity> getActivity(Context context, Intent intent) {
		return MainActivity.class;
	}
	
	private void handleNormalAppLaunch(Context context) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setClass(context, MainActivity.class);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		// The context passed to a receiver is not an Activity, and Android requires
		// FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("STARTED_FROM_PUSH_NOTIFICATION", true);
		// A second extra, STARTED_FROM_NOTIFICATION, is added only when
		// AmsApplication.wasInBackgroundLonger is set.
		if(AmsApplication.wasInBackgroundLonger)
			i.putExtra("STARTED_FROM_NOTIFICATION", true);
		context.startActivity(i);
	}
	
	private static void handleUrl(String uri, Context context) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setClass(context, MainActivity.class);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("STARTED_FROM_PUSH_NOTIFICATION", true);
		// The url is passed as the intent's data Uri, so MainActivity reads it through getData
		// rather than from an extra.
		Uri u = Uri.parse(uri);
		i.setData(u);
		context.startActivity(i);    	
	}
	
	private static final String PREFS_NOTIFICATION_COUNT = "notificationCount";
	private static int readNotificationCount(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(PREFS_NOTIFICATION_COUNT, 0);
	}
	private static void saveNotificationCount(Context context, int notificationCount) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// A count of zero removes the key, and readNotificationCount then falls back to its
		// default of 0, so reading it back still gives zero.
		if(notificationCount == 0) {
			editor.remove(PREFS_NOTIFICATION_COUNT);
		} else {
			editor.putInt(PREFS_NOTIFICATION_COUNT, notificationCount);
		}
		// commit writes synchronously, so the value is stored before the method returns.
		editor.commit();
	}
	
	private static final String PREFS_NOTIFICATION_URL = "notificationUrl";
	private static String readNotificationUrl(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(PREFS_NOTIFICATION_URL, "");
	}
	private static void saveNotificationUrl(Context context, String url) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Only null removes the key. An empty string is stored as is, and readNotificationUrl
		// returns "" for both cases.
		if(url == null) {
			editor.remove(PREFS_NOTIFICATION_URL);
		} else {
			editor.putString(PREFS_NOTIFICATION_URL, url);
		}
		editor.commit();
	}
	
	/**
	 * The count is updated only on devices where badging is supported. Both the count and the
	 * latest push's url are then saved, so only the newest url is kept.
	 */
	private void incrementBadgeCounter(Context context, Intent intent) {
		if(!Badge.isBadgingSupported(context)) return;
		
		int nCount = readNotificationCount(context);
		
		Badge badge = Badge.getBadge(context);
		if(badge == null){
			badge = new Badge();
			badge.mPackage = context.getPackageName();
			badge.mClass = MainActivity.class.getName();
			// Example: with a stored count of 3, the badge shows 4 and 4 is saved at the end of
			// the method.
			badge.mBadgeCount = ++nCount;
			badge.save(context);
		}else{
			badge.mBadgeCount = ++nCount;
			badge.update(context);
		}

		String uri = getIntentUri(intent);
		// A push without a url stores "", which overwrites the url of any earlier push.
		if(uri == null) {
			uri = "";
		}
		saveNotificationUrl(context, uri);
		saveNotificationCount(context, nCount);
	}
	
	/**
	 * When badging is unsupported, this returns at once and does not even cancel notifications.
	 */
	public static void clearNotificationCounter(Context context) {
		if(!Badge.isBadgingSupported(context)) return;
		
		NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
		
		Badge badge = Badge.getBadge(context);
		if(badge != null) {
			badge.mBadgeCount = 0;
			badge.update(context);
		}
		saveNotificationUrl(context, "");
		saveNotificationCount(context, 0);
	}
	
	/**
	 * The url must be read before clearNotificationCounter runs, because that call empties the
	 * stored url. Nothing happens when no url is stored.
	 */
	public static void openNotificationExplicitly(Context context) {
		if(!Badge.isBadgingSupported(context)) return;
		
		String uri = readNotificationUrl(context);
		if(uri.length() > 0) {
			clearNotificationCounter(context);
			handleUrl(uri, context);
		}
	}
	
	public static String getLastNotificationUrl(Context context) {
		return readNotificationUrl(context);
	}
	
	/**
	 * This returns 0 whenever badging is unsupported, whatever count is stored.
	 */
	public static int getBadgeCount(Context context) {
        if(Badge.isBadgingSupported(context)) {
        	return readNotificationCount(context);
        }else{
        	return 0;
        }
	}
	
	/**
	 * The "com.parse.Data" extra is parsed as JSON. The method returns its "url" value, or null
	 * when that key is absent or the JSON fails to parse, in which case the error is logged.
	 */
	private String getIntentUri(Intent intent) {
		String uri = null;
        //retrieve the information from the intent
        try {
        	JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
        	if(json != null && json.has("url")) {
        		uri = json.getString("url");
        	}
		} catch (JSONException e) {
			Log.d("Parse", e.getMessage());
		}	
		return uri;
	}
}
