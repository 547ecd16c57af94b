// Stand-in for the old Facebook SDK's com.facebook.android.FacebookError (local sign-in service); only the members the app calls.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
