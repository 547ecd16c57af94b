// Stand-in for the Facebook SDK 4.x ProfileTracker (local sign-in service); only the members the app calls, plus stopTracking for its holder.
package com.facebook;

/** Tracks from construction until stopTracking. */
public abstract class ProfileTracker {

	public ProfileTracker() {
		Profile.addTracker(this);
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void stopTracking() {
		Profile.removeTracker(this);
	}
}
