// Stand-in for Parse's com.parse.ParsePushBroadcastReceiver (push receiver base: shows the push as a notification, opens the app); only the members the app calls.
package com.parse;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RECEIVE shows the push data's "alert" (and "title") as a notification whose tap sends OPEN to
 * this receiver; OPEN tracks the open and starts getActivity().
 */
public class ParsePushBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE";
	public static final String ACTION_PUSH_OPEN = "com.parse.push.intent.OPEN";
	public static final String KEY_PUSH_DATA = "com.parse.Data";
	private static final String TAG = "ParsePush";
	private static final String CHANNEL_ID = "parse_push";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_PUSH_RECEIVE.equals(action)) {
			onPushReceive(context, intent);
		} else if (ACTION_PUSH_OPEN.equals(action)) {
			onPushOpen(context, intent);
		}
	}

	protected void onPushReceive(Context context, Intent intent) {
		JSONObject data;
		try {
			String json = intent.getStringExtra(KEY_PUSH_DATA);
			data = new JSONObject(json != null ? json : "{}");
		} catch (JSONException e) {
			Log.e(TAG, "Push data is not JSON", e);
			return;
		}
		String alert = data.optString("alert", null);
		// Parse also shows a push that has a "title" but no "alert", while this stub drops every
		// push without an "alert" and only falls back to the app label for a missing title.
		if (alert == null) {
			return;
		}
		String title = data.optString("title", null);
		if (title == null) {
			title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}
		Intent open = new Intent(ACTION_PUSH_OPEN);
		open.setComponent(new ComponentName(context, getClass()));
		open.putExtras(intent);
		int id = (int) System.currentTimeMillis();
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, open, flags);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setContentTitle(title)
				.setContentText(alert)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		manager.notify(id, Build.VERSION.SDK_INT >= 16 ? builder.build() : builder.getNotification());
	}

	/**
	 * Unlike Parse, which opens the push data's "uri" with a view intent when one is given and
	 * builds a back stack of parent activities on newer Android versions, this stub always starts
	 * getActivity() alone.
	 */
	protected void onPushOpen(Context context, Intent intent) {
		ParseAnalytics.trackAppOpenedInBackground(intent);
		Class<? extends Activity> activity = getActivity(context, intent);
		if (activity == null) {
			return;
		}
		Intent start = new Intent(context, activity);
		start.putExtras(intent);
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(start);
	}

	/** The app's launcher activity, or null. */
	@SuppressWarnings("unchecked")
	protected Class<? extends Activity> getActivity(Context context, Intent intent) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null || launch.getComponent() == null) {
			return null;
		}
		try {
			return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
