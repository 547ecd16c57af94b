package com.telmezo.ams.wibi;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.channelauth.ChannelSession;
import com.telmezo.ams.channelauth.ChannelSessionManager;
import com.telmezo.ams.channelauth.Credentials;
import com.telmezo.ams.channelauth.CredentialsStorage;

/**
 * The Wibi sign-in, for the screens that know Wibi by name. It keeps one channel session under
 * the key "wibi" (credentials are stored under that key too) and answers in HTTP terms:
 * 200 = signed in with a valid subscription, 402 = signed in without a subscription,
 * 403 = rejected (or the gateway could not be reached), 401 = no stored credentials.
 */
public final class WibiSessionManager {

	/** The Wibi channel's id at the gateway, sent with the channel login request. */
	public static final int WIBI_CHANNEL_ID = 184;

	public static final int RESPONSE_OK = 200;
	public static final int RESPONSE_NO_CREDENTIALS = 401;
	public static final int RESPONSE_NO_SUBSCRIPTION = 402;
	public static final int RESPONSE_REJECTED = 403;

	/** ChannelSession's answers to a login. */
	private static final int SESSION_OPEN = -15100;
	private static final int SESSION_LOGGED_IN = -15101;

	private static final ChannelSession session = new ChannelSession(ChannelSessionManager.WIBI_KEY);
	/** Credentials read from storage, or given to the last successful login. */
	private static Credentials credentials;

	private WibiSessionManager() {
	}

	/**
	 * Signs in with the given credentials; on success they are stored for later sessions.
	 */
	public static synchronized int open(String username, String password) {
		if (username == null || password == null) {
			return RESPONSE_REJECTED;
		}
		int code = toResponseCode(session.open(username, password, WIBI_CHANNEL_ID));
		if (code == RESPONSE_OK || code == RESPONSE_NO_SUBSCRIPTION) {
			credentials = new Credentials(username, password);
		}
		return code;
	}

	/**
	 * Signs in again with the stored credentials.
	 */
	public static synchronized int open() {
		if (!loadStoredCredentials()) {
			return RESPONSE_NO_CREDENTIALS;
		}
		return open(credentials.getUsername(), credentials.getPassword());
	}

	/**
	 * Ends the session; with deleteCredentials the stored user name and password go too.
	 */
	public static synchronized void close(boolean deleteCredentials) {
		session.close(deleteCredentials);
		if (deleteCredentials) {
			credentials = null;
		}
	}

	/**
	 * Signed in with a valid subscription.
	 */
	public static boolean isSessionOpen() {
		return session.isSessionOpen();
	}

	/**
	 * Signed in, with or without a subscription.
	 */
	public static boolean isUserLoggenIn() {
		return session.isUserLoggenIn();
	}

	public static synchronized String getUsername() {
		String username = session.getUsername();
		if (username == null && credentials != null) {
			username = credentials.getUsername();
		}
		return username;
	}

	public static synchronized String getPassword() {
		return credentials == null ? null : credentials.getPassword();
	}

	/**
	 * Reads the stored credentials; false when there are none.
	 */
	public static synchronized boolean loadStoredCredentials() {
		if (credentials != null) {
			return true;
		}
		Credentials stored = new Credentials();
		if (CredentialsStorage.read(AmsApplication.getContext(), ChannelSessionManager.WIBI_KEY,
				stored, true)) {
			credentials = stored;
			return true;
		}
		return false;
	}

	private static int toResponseCode(Integer sessionAnswer) {
		if (sessionAnswer == null) {
			return RESPONSE_NO_CREDENTIALS;
		}
		switch (sessionAnswer.intValue()) {
		case SESSION_OPEN:
			return RESPONSE_OK;
		case SESSION_LOGGED_IN:
			return RESPONSE_NO_SUBSCRIPTION;
		default:
			return RESPONSE_REJECTED;
		}
	}
}
