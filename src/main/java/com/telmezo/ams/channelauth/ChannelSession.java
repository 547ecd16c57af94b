/*
 * Holds the login state and cached credentials for one channel key. open sends the username and
 * password to the app server and reads the subscriptionLevel header. It maps that header to a
 * session state and a result code, and stores the credentials through CredentialsStorage only when
 * the login succeeds. close resets the state and can also delete the stored credentials.
 * ChannelSessionManager creates these sessions and keeps them per channel key.
 */
package com.telmezo.ams.channelauth;

import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.FlippsHttpResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;

public class ChannelSession {

    public static final String TAG = "ChannelSession";

    /**
     * Used both as the map key in ChannelSessionManager and as the prefix of the stored preference
     * keys.
     */
    private String derivedChannelKey;
    private ChannelSessionManager.SessionState sessionState = ChannelSessionManager.SessionState.CLOSED;
    private Credentials credentials;
    /**
     * -1 means unknown; every call to open recomputes it.
     */
    private int subscriptionLevel = -1;

    public ChannelSession(String derivedChannelKey) {
	this.derivedChannelKey = derivedChannelKey;
    }

    /**
     * Returns null, not -15102, when no credentials are found locally or through the cross-app
     * import, so callers must handle both values.
     */
    public Integer open(int channelId) {
	if (!loadStoredCredentials())
	    return null;
	return open(credentials.getUsername(), credentials.getPassword(),
		channelId);
    }

    public Integer open(String username, String password, int channelId) {
	boolean isConnectionChecked = false;

	HttpURLConnection conn = null;
	OutputStream os = null;
	try {
	    String basePath = "http://" + RemoteGateway.appServer + "/app/";
	    AmsProperties httpParams = AmsProperties.getInstance("W");
	    httpParams.setProperty("K", Integer.toString(channelId));
	    // Both values are URL-encoded, so an & or = inside a password cannot split the form body;
	    // for example "a&b" is sent as "a%26b".
	    String postParams = "username="
		    + URLEncoder.encode(username, "UTF-8") + "&password="
		    + URLEncoder.encode(password, "UTF-8");

	    FlippsHttpResponse resp = RemoteGateway.doPostRequest(basePath,
		    ".info", httpParams, postParams, false);
	    // Reset before parsing. A missing header makes parseInt throw NumberFormatException, so
	    // the level stays -1 and the code falls through to CLOSED.
	    this.subscriptionLevel = -1;
	    if (resp != null) {
		try {
		    this.subscriptionLevel = Integer.parseInt(resp
			    .getHeader("subscriptionLevel"));
		} catch (NumberFormatException ex) {
		}
	    }
	    // Level 0 gives LOGGEDIN and -15101; a level of 3, for example, gives OPEN and -15100. Any
	    // other value gives CLOSED and -15102, and credentials are saved only on the first two
	    // branches.
	    if (this.subscriptionLevel == 0) {
		sessionState = ChannelSessionManager.SessionState.LOGGEDIN;
		this.saveCredentials(username, password);
		return -15101;
	    } else if (this.subscriptionLevel > 0) {
		sessionState = ChannelSessionManager.SessionState.OPEN;
		this.saveCredentials(username, password);
		return -15100;
	    }

	    // The catch blocks skip this line, so when an exception is thrown the previous state is
	    // kept and -15102 is still returned.
	    sessionState = ChannelSessionManager.SessionState.CLOSED;
	} catch (MalformedURLException e) {
	    Log.e(TAG, "Malformed URL.", e);
	} catch (ProtocolException e) {
	    Log.e(TAG, "Wrong HTTP protocol.", e);
	} catch (IOException e) {
	    Log.e(TAG, "Error while reading/writing to the connection.", e);
	} finally {
	    if (isConnectionChecked)
		try {
		    os.close();
		} catch (IOException ioe) {
		}
	    if (isConnectionChecked)
		conn.disconnect();
	}
	return -15102;
    }

    /**
     * Without delete, the cached credentials survive, so a later open(channelId) can reuse them.
     */
    public synchronized void close(boolean delete) {
	sessionState = ChannelSessionManager.SessionState.CLOSED;
	if (delete) {
	    deleteCredentials();
	}
    }

    public boolean isSessionOpen() {
	return sessionState == ChannelSessionManager.SessionState.OPEN;
    }

    /**
     * OPEN counts as logged in, but LOGGEDIN does not count as open.
     */
    public boolean isUserLoggenIn() {
	return sessionState == ChannelSessionManager.SessionState.LOGGEDIN
		|| sessionState == ChannelSessionManager.SessionState.OPEN;
    }

    public String getUsername() {
	return credentials == null ? null : credentials.getUsername();
    }

    public int getSubscriptionLevel() {
	return subscriptionLevel;
    }

    /**
     * Once credentials are cached, storage is not read again. A failed read leaves the cache null,
     * so the next call tries again, including the import from the sibling app.
     */
    private boolean loadStoredCredentials() {
	if (credentials == null) {
	    Credentials result = new Credentials();
	    if (CredentialsStorage.read(AmsApplication.getContext(),
		    derivedChannelKey, result, true)) {
		credentials = result;
	    }
	}
	return (credentials != null);
    }

    private void saveCredentials(String username, String password) {
	// Only write when the credentials differ from the stored ones.
	if ((credentials == null || !credentials.getUsername().equals(username) || !credentials
		.getPassword().equals(password))) {
	    credentials = new Credentials(username, password);
	    CredentialsStorage.write(AmsApplication.getContext(),
		    derivedChannelKey, credentials);
	}
    }

    /**
     * Clears both the in-memory copy and the stored pair, so the next open(channelId) returns null
     * unless the import finds credentials.
     */
    private void deleteCredentials() {
	credentials = null;
	CredentialsStorage.clear(AmsApplication.getContext(), derivedChannelKey);
    }
}
