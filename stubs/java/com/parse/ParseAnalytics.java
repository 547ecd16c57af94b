// Stand-in for Parse's com.parse.ParseAnalytics (records nothing outside the process: app opens from pushes are counted in memory); only the members the app calls.
package com.parse;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseAnalytics {

	private static final List<String> openedPushes = new ArrayList<String>();

	/** Notes the app open and the push that caused it ("push_hash" of the push data, or ""). */
	public static void trackAppOpenedInBackground(Intent intent) {
		String pushHash = "";
		String data = intent != null ? intent.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA) : null;
		if (data != null) {
			try {
				pushHash = new JSONObject(data).optString("push_hash");
			} catch (JSONException e) {
				// Not JSON: the open is noted without a push.
			}
		}
		synchronized (openedPushes) {
			openedPushes.add(pushHash);
		}
	}
}
