package com.telmezo.ams.facebook;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Utility functions for FB
 * 
 */
public class FBUtil {

	/**
	 * Parses Facebook date.
	 * 
	 * @param lastUpdatedStr
	 *            the date
	 */
	protected static long parseLastUpdated(String lastUpdatedStr) {
		// Returns 0 for an empty string or when parsing fails. The input must be non-null. The UTC
		// offset after the time, such as +0000, is read too, so the time does not depend on the
		// device's zone.
		long timestamp = 0;
		if (!"".equals(lastUpdatedStr)) {
			String dateStr = lastUpdatedStr;
			SimpleDateFormat smpDate = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ");
			try {
				timestamp = smpDate.parse(dateStr).getTime();
			} catch (ParseException e) {
				Log.d("FBUtil", "Error: " + e);
			}
		}
		return timestamp;
	}
}
