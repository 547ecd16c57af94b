package com.telmezo.ams.picasa;

import com.telmezo.ams.util.StringUtil;

import android.util.Log;

import com.telmezo.ams.exception.LoginException;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.FlippsHttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The Picasa sign-in. The app's gateway signs the Google account in to Picasa Web Albums for the
 * app, as it does for the other channel sign-ins: the user name and password go in the body of a
 * POST (action U, channel "pi") and the gateway keeps the Picasa session for the app's gateway
 * session, so the Picasa channel browses the user's albums.
 *
 * The gateway answers 200 with the auth token in the body, one "Auth=<token>" line among other
 * "name=value" lines (the ClientLogin answer form); 401 or 403 when the account or password is
 * wrong. The token is kept in memory for this run of the app only.
 */
public class PicasaLogin {

	private static final String TAG = "PicasaLogin";

	/** The gateway's code of the Picasa channel. */
	public static final String CHANNEL_CODE = "pi";

	/**
	 * The one key with which the Picasa password is encrypted in the settings database and
	 * decrypted again (CryptUtil). Still the placeholder of the code: the real key is not known.
	 */
	public static final String CRYPT_KEY = "<ENCRYPTION_KEY>";

	private static final String AUTH_LINE = "Auth=";

	private static volatile String authToken;

	/**
	 * The auth token of the last successful login in this run; null when signed out.
	 */
	public static String getAuthToken() {
		return authToken;
	}

	/**
	 * Signs in; makes a network request, so call it off the UI thread. On success the token is
	 * kept (getAuthToken), on failure the token of an earlier login is dropped.
	 *
	 * @throws LoginException when the gateway rejects the user name or password
	 * @throws IOException when the gateway cannot be reached or answers otherwise
	 */
	public static void login(String username, String password) throws LoginException, IOException {
		authToken = null;
		if (username == null || password == null) {
			throw new LoginException("No user name or password.");
		}
		String basePath = RemoteGateway.appBase();
		AmsProperties params = AmsProperties.getInstance(RemoteGateway.Action.USER_INFO);
		params.setProperty(RemoteGateway.Parameter.CHANNEL, CHANNEL_CODE);
		String body = "username=" + StringUtil.urlEncode(username) + "&password=" + StringUtil.urlEncode(password);

		FlippsHttpResponse response = RemoteGateway.doPostRequest(basePath, ".info", params, body, false);
		int code = response.getHttpCode();
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
			throw new LoginException("Picasa sign-in rejected (HTTP " + code + ").");
		}
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("Picasa sign-in failed: HTTP " + code);
		}
		String token = readToken(new String(response.getBody(), "UTF-8"));
		if (token == null) {
			throw new IOException("Picasa sign-in answer has no auth token.");
		}
		authToken = token;
		Log.d(TAG, "signed in to Picasa");
	}

	/**
	 * Forgets the auth token (the stored user name and password are the caller's to delete).
	 */
	public static void logout() {
		authToken = null;
	}

	private static String readToken(String answer) {
		for (String line : answer.split("\r?\n")) {
			line = line.trim();
			if (line.startsWith(AUTH_LINE) && line.length() > AUTH_LINE.length()) {
				return line.substring(AUTH_LINE.length());
			}
		}
		return null;
	}
}
