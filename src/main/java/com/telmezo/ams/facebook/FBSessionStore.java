package com.telmezo.ams.facebook;

import android.content.Context;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;

/**
 * Gives the old Facebook dialog object the sign-in of the current user.
 */
public class FBSessionStore {

	/**
	 * Attaches the open Facebook session to the Facebook object. When no session is open (none
	 * yet, or a closed one), the session of the token stored by an earlier sign-in is opened and
	 * becomes the active session; a sign-in in progress is left alone.
	 *
	 * @return true when an open session was attached
	 */
	public static boolean restore(Facebook facebook, Context context) {
		Session session = Session.getActiveSession();
		if (session == null || session.getState() == SessionState.CREATED
				|| session.getState() == SessionState.CREATED_TOKEN_LOADED
				|| session.getState().isClosed()) {
			Session cached = Session.openActiveSessionFromCache(context);
			if (cached != null) {
				session = cached;
			}
		}
		if (session != null && session.isOpened()) {
			facebook.setSession(session);
			return true;
		}
		return false;
	}
}
