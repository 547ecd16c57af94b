// Stand-in for the Facebook SDK 4.x Profile (local sign-in service): fetched from LocalGraph; only the members the app and the stand-in call.
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.internal.LocalGraph;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Profile {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final List<ProfileTracker> trackers = new ArrayList<ProfileTracker>();
	private static Profile currentProfile;

	private final String id;
	private final String name;

	/**
	 * Takes only an id and a name, unlike the SDK's Profile, whose constructor also takes first,
	 * middle and last names and a link URI.
	 */
	public Profile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public static synchronized Profile getCurrentProfile() {
		return currentProfile;
	}

	/** Trackers hear of a change on the main thread. */
	public static void setCurrentProfile(final Profile profile) {
		final Profile old;
		synchronized (Profile.class) {
			old = currentProfile;
			if (old == profile || (old != null && old.sameAs(profile))) {
				return;
			}
			currentProfile = profile;
		}
		final List<ProfileTracker> targets;
		synchronized (trackers) {
			targets = new ArrayList<ProfileTracker>(trackers);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ProfileTracker tracker : targets) {
					tracker.onCurrentProfileChanged(old, profile);
				}
			}
		});
	}

	/** Reads "me" from the local graph for the current token, in the background. */
	public static void fetchProfileForCurrentAccessToken() {
		final AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null || token.isExpired()) {
			setCurrentProfile(null);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject me = LocalGraph.get(token.getToken(), "me");
					setCurrentProfile(new Profile(me.optString("id", null), me.optString("name", null)));
				} catch (FacebookException e) {
					Log.w("Profile", "Cannot fetch the profile: " + e.getMessage());
				}
			}
		}, "FacebookProfile").start();
	}

	static void addTracker(ProfileTracker tracker) {
		synchronized (trackers) {
			if (!trackers.contains(tracker)) {
				trackers.add(tracker);
			}
		}
	}

	static void removeTracker(ProfileTracker tracker) {
		synchronized (trackers) {
			trackers.remove(tracker);
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	private boolean sameAs(Profile other) {
		return other != null && equal(id, other.id) && equal(name, other.name);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
