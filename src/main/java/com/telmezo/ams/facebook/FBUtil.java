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
		// Returns 0 for an empty string or when parsing fails. The input must be non-null and at
		// least 19 characters long. Anything after the first 19, such as an offset, is ignored,
		// and the time is read in the device's default zone.
		long timestamp = 0;
		if (!"".equals(lastUpdatedStr)) {
			String dateStr = lastUpdatedStr.substring(0, 19);
			SimpleDateFormat smpDate = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");
			try {
				timestamp = smpDate.parse(dateStr).getTime();
			} catch (ParseException e) {
				Log.d("FBUtil", "Error: " + e);
			}
		}
		return timestamp;
	}
}
