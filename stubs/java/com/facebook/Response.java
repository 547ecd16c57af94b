// Stand-in for the Facebook SDK 3.x Response (local sign-in service); the app only passes it on.
package com.facebook;

import org.json.JSONObject;

/** The local graph's answer to one request: a graph object, or an error message. */
public class Response {

	final JSONObject graphObject;
	final String error;

	Response(JSONObject graphObject, String error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	@Override
	public String toString() {
		return "{Response: " + (error != null ? "error: " + error : String.valueOf(graphObject)) + "}";
	}
}
