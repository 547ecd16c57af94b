// Stand-in for Flurry's com.flurry.android.FlurryAgent, an analytics service: it records and sends nothing; only the members the app calls.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Sessions, page views and events of the app's analytics; here they go nowhere.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void setReportLocation(boolean report) {
	}

	public static void onStartSession(Context context, String key) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onPageView() {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, boolean timed) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}

	public static void endTimedEvent(String eventId) {
	}
}
