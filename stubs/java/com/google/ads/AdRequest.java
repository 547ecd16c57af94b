// Stand-in for the old AdMob SDK's com.google.ads.AdRequest (ads never fill); only the members the app calls.
package com.google.ads;

import java.util.Map;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL
	}

	/** Targeting extras; no ad server reads them here. */
	public AdRequest setExtras(Map<String, Object> extras) {
		return this;
	}
}
