/*
 * Callbacks for the start of a session, with its id, and for its end.
 */
package com.telmezo.ams.service;

public interface SessionListener {

	

	public void onSessionStarted(String sessionId);

	

	public void onSessionEnded();

	

}
