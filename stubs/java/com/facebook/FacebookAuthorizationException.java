// Stand-in for the Facebook SDK's FacebookAuthorizationException (local sign-in service); only the members the app calls.
package com.facebook;

/** A sign-in that the local sign-in service refused or could not do. */
public class FacebookAuthorizationException extends FacebookException {

	private static final long serialVersionUID = 1L;

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
