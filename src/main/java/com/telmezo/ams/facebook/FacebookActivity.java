/*
 * Lets a screen hear Facebook session changes, as FacebookFacade.logout does with CLOSED.
 */
package com.telmezo.ams.facebook;

public interface FacebookActivity {

	public enum SessionState {
		OPEN, CLOSED
	};

	public void onFBSessionStateChanged(SessionState state);
}
