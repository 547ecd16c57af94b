// Stand-in for the Facebook SDK's FacebookException (local sign-in service); only the members the app calls.
package com.facebook;

public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
