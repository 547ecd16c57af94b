// Stand-in for the Facebook SDK 3.x GraphUser, at the path the app imports (local sign-in service); only the members the app calls.
package com.facebook;

import org.json.JSONObject;

/** A user as the local graph answers it. */
public class GraphUser {

	private final JSONObject data;

	GraphUser(JSONObject data) {
		this.data = data;
	}

	public String getId() {
		return data.optString("id", null);
	}

	public String getName() {
		return data.optString("name", null);
	}
}
