/*
 * Checked exception that only wraps a causing exception or a message and adds nothing else.
 */
package com.telmezo.ams.exception;

public class LoginException extends Exception {

	private static final long serialVersionUID = -779128150375663467L;

	public LoginException(Exception e) {
		super(e);
	}

	public LoginException(String string) {
		super(string);
	}
}
