// Stand-in for the Facebook SDK 4.x CallbackManager (local sign-in service); only the members the app calls.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/** Hands the activity results of the sign-in and dialog screens to the callbacks registered for them. */
public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManagerImpl();
		}
	}
}
