// Stand-in for the old Facebook SDK's com.facebook.android.Facebook (local sign-in service): the feed dialog posts to LocalGraph; only the members the app calls.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.internal.LocalGraph;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private volatile Session session;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * The "feed" dialog publishes the parameters to the signed-in user's feed as if the user
	 * confirmed it; the listener is called on the main thread with "post_id". Other dialogs and
	 * a missing open session end in onError.
	 */
	public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		final Session current = session;
		if (!"feed".equals(action) || current == null || !current.isOpened()) {
			final DialogError error = new DialogError(!"feed".equals(action)
					? "Unsupported dialog: " + action : "No open Facebook session");
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(error);
				}
			});
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable answer;
				try {
					JSONObject params = new JSONObject();
					if (parameters != null) {
						for (String key : parameters.keySet()) {
							params.put(key, String.valueOf(parameters.get(key)));
						}
					}
					params.put("app_id", appId);
					JSONObject posted = LocalGraph.post(current.getAccessToken(), "me/feed", params);
					final Bundle values = new Bundle();
					values.putString("post_id", posted.optString("id"));
					answer = new Runnable() {
						@Override
						public void run() {
							listener.onComplete(values);
						}
					};
				} catch (FacebookException | JSONException e) {
					final FacebookError error = new FacebookError(e.getMessage());
					answer = new Runnable() {
						@Override
						public void run() {
							listener.onFacebookError(error);
						}
					};
				}
				mainHandler.post(answer);
			}
		}, "FacebookDialog").start();
	}
}
