// Stand-in for the Facebook SDK 4.x share.widget.AppInviteDialog (local sign-in service): records the invite in the local graph through FacebookActivity; only the members the app calls.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.LocalGraph;
import com.facebook.share.model.AppInviteContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * show() starts the invite screen for CallbackManagerImpl.RequestCodeOffset.AppInvite; the
 * activity hands the result to its CallbackManager, which ends in the registered callback.
 */
public class AppInviteDialog {

	/** The invite screen's answer ("didComplete"). */
	public static final class Result {
		private final Bundle data;

		Result(Bundle data) {
			this.data = data;
		}

		public Bundle getData() {
			return data;
		}
	}

	private final Activity activity;

	public AppInviteDialog(Activity activity) {
		this.activity = activity;
	}

	/** Invites can be sent while the local sign-in service is there. */
	public static boolean canShow() {
		return LocalGraph.isAvailable();
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(
				CallbackManagerImpl.RequestCodeOffset.AppInvite.toRequestCode(),
				new CallbackManagerImpl.Callback() {
					@Override
					public boolean onActivityResult(int resultCode, Intent data) {
						String error = data != null ? data.getStringExtra(FacebookActivity.EXTRA_ERROR) : null;
						if (resultCode == Activity.RESULT_OK && data != null
								&& data.getBooleanExtra(FacebookActivity.EXTRA_DID_COMPLETE, false)) {
							Bundle answer = new Bundle();
							answer.putBoolean("didComplete", true);
							callback.onSuccess(new Result(answer));
						} else if (error != null) {
							callback.onError(new FacebookException(error));
						} else {
							callback.onCancel();
						}
						return true;
					}
				});
	}

	public void show(AppInviteContent content) {
		JSONObject params = new JSONObject();
		try {
			params.put("applink_url", content.getApplinkUrl());
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		AccessToken token = AccessToken.getCurrentAccessToken();
		Intent invite = new Intent();
		invite.putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_INVITE);
		invite.putExtra(FacebookActivity.EXTRA_TOKEN, token != null && !token.isExpired() ? token.getToken() : null);
		invite.putExtra(FacebookActivity.EXTRA_PARAMS, params.toString());
		FacebookActivity.start(activity, CallbackManagerImpl.RequestCodeOffset.AppInvite.toRequestCode(), invite);
	}
}
