// Stand-in for the old AdMob SDK's com.google.ads.AdRequest (ads never fill); only the members the app calls.
package com.google.ads;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL
	}

	private final Map<String, Object> extras = new HashMap<String, Object>();

	public AdRequest setExtras(Map<String, Object> extras) {
		this.extras.clear();
		if (extras != null) {
			this.extras.putAll(extras);
		}
		return this;
	}
}
