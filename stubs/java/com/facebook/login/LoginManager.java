// Stand-in for the Facebook SDK 4.x LoginManager (local sign-in service): signs the local account in through FacebookActivity; only the members the app calls.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A log-in starts the sign-in screen for CallbackManagerImpl.RequestCodeOffset.Login; the
 * activity hands the result to its CallbackManager, which ends in the registered callback.
 */
public class LoginManager {

	private static final LoginManager instance = new LoginManager();

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(
				CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
				new CallbackManagerImpl.Callback() {
					@Override
					public boolean onActivityResult(int resultCode, Intent data) {
						onLoginResult(resultCode, data, callback);
						return true;
					}
				});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	private void logIn(Activity activity, Collection<String> permissions) {
		FacebookActivity.startLogin(activity, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), permissions);
	}

	/** A new sign-in of the same user keeps the permissions granted before. */
	private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
		String token = data != null ? data.getStringExtra(FacebookActivity.EXTRA_TOKEN) : null;
		if (resultCode == Activity.RESULT_OK && token != null) {
			String userId = data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
			Set<String> permissions = new HashSet<String>();
			ArrayList<String> granted = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
			if (granted != null) {
				permissions.addAll(granted);
			}
			AccessToken previous = AccessToken.getCurrentAccessToken();
			if (previous != null && !previous.isExpired() && userId != null && userId.equals(previous.getUserId())) {
				permissions.addAll(previous.getPermissions());
			}
			AccessToken accessToken = new AccessToken(token, userId, permissions,
					data.getLongExtra(FacebookActivity.EXTRA_EXPIRES, 0));
			AccessToken.setCurrentAccessToken(accessToken);
			Profile profile = Profile.getCurrentProfile();
			if (profile == null || userId == null || !userId.equals(profile.getId())) {
				Profile.fetchProfileForCurrentAccessToken();
			}
			if (callback != null) {
				callback.onSuccess(new LoginResult(accessToken));
			}
			return;
		}
		String error = data != null ? data.getStringExtra(FacebookActivity.EXTRA_ERROR) : null;
		if (callback == null) {
			return;
		}
		if (error != null) {
			callback.onError(new FacebookAuthorizationException(error));
		} else {
			callback.onCancel();
		}
	}
}
