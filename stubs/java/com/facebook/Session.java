// Stand-in for the Facebook SDK 3.x Session (local sign-in service): opens with the local account through FacebookActivity; only the members the app calls.
package com.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * A session opens on request: with a token cached from an earlier sign-in it opens at once,
 * otherwise it starts the sign-in screen and opens when the activity hands the result to
 * onActivityResult. Status callbacks run on the main thread.
 */
public class Session {

	private static final String TOKEN_CACHE = "com.facebook.stub.TokenCache";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_EXPIRES = "expires";
	private static final String KEY_PERMISSIONS = "permissions";
	private static final String SAVED_SESSION = "com.facebook.stub.Session";
	private static final String KEY_APP_ID = "applicationId";
	private static final String KEY_STATE = "state";
	private static final String KEY_REQUEST_CODE = "requestCode";
	private static final int DEFAULT_REQUEST_CODE = 0xface;

	private static volatile Session activeSession;

	private final Context context;
	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private long expires;
	private ArrayList<String> permissions = new ArrayList<String>();
	private int pendingRequestCode = -1;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			Session session = new Session(context, applicationId);
			session.loadTokenCache();
			return session;
		}
	}

	public static class OpenRequest {
		private final Activity activity;
		private List<String> permissions = Collections.emptyList();
		private StatusCallback callback;
		private int requestCode = DEFAULT_REQUEST_CODE;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions != null ? permissions : Collections.<String>emptyList();
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/** The local sign-in has one way to sign in, so the behavior changes nothing. */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}
	}

	private Session(Context context, String applicationId) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Writes the session into the bundle, for restoreSession after the activity is recreated. */
	public static void saveSession(Session session, Bundle bundle) {
		if (session == null || bundle == null) {
			return;
		}
		Bundle saved = new Bundle();
		synchronized (session) {
			saved.putString(KEY_APP_ID, session.applicationId);
			saved.putString(KEY_STATE, session.state.name());
			saved.putString(KEY_TOKEN, session.accessToken);
			saved.putLong(KEY_EXPIRES, session.expires);
			saved.putStringArrayList(KEY_PERMISSIONS, new ArrayList<String>(session.permissions));
			saved.putInt(KEY_REQUEST_CODE, session.pendingRequestCode);
		}
		bundle.putBundle(SAVED_SESSION, saved);
	}

	/**
	 * The session saved in the bundle, or null. The stand-in keeps its own token cache, so the
	 * caching strategy (null in the app) is not used.
	 */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		Bundle saved = bundle != null ? bundle.getBundle(SAVED_SESSION) : null;
		if (saved == null) {
			return null;
		}
		Session session = new Session(context, saved.getString(KEY_APP_ID));
		session.state = SessionState.valueOf(saved.getString(KEY_STATE, SessionState.CREATED.name()));
		session.accessToken = saved.getString(KEY_TOKEN);
		session.expires = saved.getLong(KEY_EXPIRES);
		ArrayList<String> permissions = saved.getStringArrayList(KEY_PERMISSIONS);
		if (permissions != null) {
			session.permissions = permissions;
		}
		session.pendingRequestCode = saved.getInt(KEY_REQUEST_CODE, -1);
		if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	/**
	 * Opens a session from the token cached by an earlier sign-in and makes it the active
	 * session, without any screen; null (and the active session unchanged) when no unexpired
	 * token is cached.
	 */
	public static Session openActiveSessionFromCache(Context context) {
		Session session = new Builder(context).build();
		if (session.getState() != SessionState.CREATED_TOKEN_LOADED) {
			return null;
		}
		setActiveSession(session);
		session.changeState(SessionState.OPENING, null);
		session.changeState(SessionState.OPENED, null);
		return session;
	}

	public synchronized SessionState getState() {
		return state;
	}

	public synchronized boolean isOpened() {
		return state.isOpened();
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	public void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	/**
	 * A cached token opens the session at once; otherwise the sign-in screen is started for the
	 * request's code and the session waits in OPENING for onActivityResult.
	 */
	public void openForPublish(OpenRequest request) {
		SessionState current = getState();
		if (current != SessionState.CREATED && current != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Cannot call openForPublish in state " + current);
		}
		addCallback(request.callback);
		if (current == SessionState.CREATED_TOKEN_LOADED) {
			changeState(SessionState.OPENING, null);
			changeState(SessionState.OPENED, null);
			return;
		}
		synchronized (this) {
			permissions = new ArrayList<String>(request.permissions);
			pendingRequestCode = request.requestCode;
		}
		changeState(SessionState.OPENING, null);
		try {
			FacebookActivity.startLogin(request.activity, request.requestCode, request.permissions);
		} catch (ActivityNotFoundException e) {
			synchronized (this) {
				pendingRequestCode = -1;
			}
			changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("The sign-in screen is missing: " + e.getMessage()));
		}
	}

	/** Takes the sign-in screen's result; false when the result is not for this session. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		synchronized (this) {
			if (state != SessionState.OPENING || requestCode != pendingRequestCode) {
				return false;
			}
			pendingRequestCode = -1;
		}
		String token = data != null ? data.getStringExtra(FacebookActivity.EXTRA_TOKEN) : null;
		if (resultCode == Activity.RESULT_OK && token != null) {
			synchronized (this) {
				accessToken = token;
				expires = data.getLongExtra(FacebookActivity.EXTRA_EXPIRES, 0);
				ArrayList<String> granted = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
				if (granted != null) {
					permissions = granted;
				}
				saveTokenCache();
			}
			changeState(SessionState.OPENED, null);
		} else {
			String error = data != null ? data.getStringExtra(FacebookActivity.EXTRA_ERROR) : null;
			changeState(SessionState.CLOSED_LOGIN_FAILED,
					new FacebookException(error != null ? error : "User canceled log in."));
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		synchronized (this) {
			accessToken = null;
			expires = 0;
			permissions = new ArrayList<String>();
			pendingRequestCode = -1;
			cache().edit().clear().commit();
			if (state.isClosed()) {
				return;
			}
		}
		changeState(SessionState.CLOSED, null);
	}

	private void changeState(final SessionState newState, final Exception exception) {
		synchronized (this) {
			state = newState;
		}
		List<StatusCallback> targets;
		synchronized (callbacks) {
			targets = new ArrayList<StatusCallback>(callbacks);
		}
		for (final StatusCallback callback : targets) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}

	private SharedPreferences cache() {
		return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
	}

	private synchronized void loadTokenCache() {
		SharedPreferences cache = cache();
		String token = cache.getString(KEY_TOKEN, null);
		long tokenExpires = cache.getLong(KEY_EXPIRES, 0);
		if (token == null || tokenExpires <= System.currentTimeMillis()) {
			cache.edit().clear().commit();
			return;
		}
		accessToken = token;
		expires = tokenExpires;
		permissions = new ArrayList<String>(cache.getStringSet(KEY_PERMISSIONS, new HashSet<String>()));
		state = SessionState.CREATED_TOKEN_LOADED;
	}

	private void saveTokenCache() {
		cache().edit()
				.putString(KEY_TOKEN, accessToken)
				.putLong(KEY_EXPIRES, expires)
				.putStringSet(KEY_PERMISSIONS, new HashSet<String>(permissions))
				.commit();
	}
}
