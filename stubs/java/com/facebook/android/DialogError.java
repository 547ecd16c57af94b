// Stand-in for the old Facebook SDK's com.facebook.android.DialogError (local sign-in service); only the members the app calls.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
