// Stand-in for Parse's com.parse.ParseAnalytics, an analytics service: it records and sends nothing; only the members the app calls.
package com.parse;

import android.content.Intent;

public class ParseAnalytics {

	/** The app was opened from a push; here nobody is told. */
	public static void trackAppOpenedInBackground(Intent intent) {
	}
}
