/*
 * Keeps a static registry that maps each derived channel key to its ChannelSession. Query methods
 * return false or null when no session exists for the channel. openSession creates a session on
 * first use and delegates to it. closeSession closes the session, removes it from the registry and
 * marks the sharing service content dirty.
 */
package com.telmezo.ams.channelauth;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.data.FeedItem;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Offers a single point of reference for all session's related operations.
 * 
 * <pre>
 * Session states:
 * 
 * CLOSED: The session has no known open features.
 * OPEN: The session has all features available. This refers to subscription level > 0.
 * LOGGEDIN: The session has most features available. This refers to subscription level == 0.
 * </pre>
 */
public class ChannelSessionManager {

    public static final String WIBI_KEY = "wibi";

    public static enum LoginStartegy {
	ON_BROWSE_CHANNEL, ON_PLAY_MOVIE
    }

    /**
     * Package-private, so it is read only inside this package, for example by ChannelSession.
     */
    enum SessionState {
	CLOSED, LOGGEDIN, OPEN
    }

    /**
     * Entries are added by openSession and removed only by closeSession.
     */
    private static Map<String, ChannelSession> channelSessions = new ConcurrentHashMap<String, ChannelSession>();

    public static boolean isSessionOpen(int channelId) {
	ChannelSession result = channelSessions.get(deriveChannelKey(channelId));
	return result == null ? false : result.isSessionOpen();
    }

    public static boolean isUserLoggenIn(int channelId) {
	ChannelSession result = channelSessions.get(deriveChannelKey(channelId));
	return result == null ? false : result.isUserLoggenIn();
    }

    /**
     * Looks at storage, not at the registry, so it can be true before any session exists. When the
     * local pair is missing, the check may also import and write credentials from the sibling app.
     */
    public static boolean hasStoredCredentials(int channelId) {
	return CredentialsStorage.check(AmsApplication.getContext(),
		deriveChannelKey(channelId));
    }

    public static String getUsername(int channelId) {
	ChannelSession result = channelSessions.get(deriveChannelKey(channelId));
	return result == null ? null : result.getUsername();
    }

    /**
     * The session stays registered even when open fails or returns null. Its state then decides
     * what isSessionOpen and isUserLoggenIn report.
     */
    public static Integer openSession(int channelId) {
	String derivedChannelKey = deriveChannelKey(channelId);
	ChannelSession session = channelSessions.get(derivedChannelKey);
	if (session == null) {
	    session = new ChannelSession(derivedChannelKey);
	    channelSessions.put(derivedChannelKey, session);
	}
	return session.open(channelId);
    }

    public static Integer openSession(int channelId, String username,
	    String password) {
	String derivedChannelKey = deriveChannelKey(channelId);
	ChannelSession session = channelSessions.get(derivedChannelKey);
	if (session == null) {
	    session = new ChannelSession(derivedChannelKey);
	    channelSessions.put(derivedChannelKey, session);
	}
	return session.open(username, password, channelId);
    }

    /**
     * markDirtyContent runs even when no session was registered for the channel.
     */
    public static void closeSession(int channelId, boolean deleteCredentials) {
	String derivedChannelKey = deriveChannelKey(channelId);
	ChannelSession session = channelSessions.get(derivedChannelKey);
	if (session != null) {
	    session.close(deleteCredentials);
	    channelSessions.remove(derivedChannelKey);
	}
	SharingService service = AmsApplication.getApplication()
		.getSharingService();
	if (service != null) {
	    service.markDirtyContent();
	}
    }

    public static boolean hasPermission(FeedItem item) {
	return true;
    }

    /**
     * The key is the decimal string, for example 42 gives "42". That key also prefixes the
     * preference entries, such as "42_username".
     */
    public static String deriveChannelKey(int channelId) {
	return Integer.toString(channelId);
    }
}
