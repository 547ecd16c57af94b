// Stand-in for the Facebook SDK 4.x share.widget.ShareDialog (local sign-in service): posts the link to the local graph through FacebookActivity; only the members the app calls.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.LocalGraph;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * show() starts the share screen for CallbackManagerImpl.RequestCodeOffset.Share with the current
 * token; the activity hands the result to its CallbackManager, which ends in the registered
 * callback.
 */
public class ShareDialog {

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	/** Links can be shared while the local sign-in service is there. */
	public static boolean canShow(Class<?> contentType) {
		return ShareLinkContent.class.equals(contentType) && LocalGraph.isAvailable();
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(
				CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(),
				new CallbackManagerImpl.Callback() {
					@Override
					public boolean onActivityResult(int resultCode, Intent data) {
						String postId = data != null ? data.getStringExtra(FacebookActivity.EXTRA_POST_ID) : null;
						String error = data != null ? data.getStringExtra(FacebookActivity.EXTRA_ERROR) : null;
						if (resultCode == Activity.RESULT_OK && postId != null) {
							callback.onSuccess(new Sharer.Result(postId));
						} else if (error != null) {
							callback.onError(new FacebookException(error));
						} else {
							callback.onCancel();
						}
						return true;
					}
				});
	}

	public void show(ShareLinkContent content) {
		JSONObject params = new JSONObject();
		try {
			putIfSet(params, "link", content.getContentUrl());
			putIfSet(params, "name", content.getContentTitle());
			putIfSet(params, "description", content.getContentDescription());
			putIfSet(params, "picture", content.getImageUrl());
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		AccessToken token = AccessToken.getCurrentAccessToken();
		Intent share = new Intent();
		share.putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_SHARE);
		share.putExtra(FacebookActivity.EXTRA_TOKEN, token != null ? token.getToken() : null);
		share.putExtra(FacebookActivity.EXTRA_PARAMS, params.toString());
		FacebookActivity.start(activity, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(), share);
	}

	private static void putIfSet(JSONObject params, String name, Object value) throws JSONException {
		if (value != null) {
			params.put(name, value.toString());
		}
	}
}
