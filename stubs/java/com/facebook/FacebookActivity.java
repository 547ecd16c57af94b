// Stand-in for the Facebook SDK's sign-in and dialog screen (local sign-in service): signs the local account in, shares and invites through LocalGraph; only what the stand-in's Session, LoginManager and dialogs use.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.internal.LocalGraph;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started for a result with EXTRA_ACTION set. It shows nothing: it does the request at once and
 * finishes with RESULT_OK and the answer, or RESULT_CANCELED and EXTRA_ERROR.
 * Needs <activity android:name="com.facebook.FacebookActivity" /> in the app's manifest, as the
 * real SDK's screen does.
 */
public class FacebookActivity extends Activity {

	public static final String EXTRA_ACTION = "com.facebook.stub.ACTION";
	public static final String ACTION_LOGIN = "login";
	public static final String ACTION_SHARE = "share";
	public static final String ACTION_INVITE = "invite";

	public static final String EXTRA_PERMISSIONS = "com.facebook.stub.PERMISSIONS";
	public static final String EXTRA_PARAMS = "com.facebook.stub.PARAMS";
	public static final String EXTRA_TOKEN = "com.facebook.stub.TOKEN";
	public static final String EXTRA_USER_ID = "com.facebook.stub.USER_ID";
	public static final String EXTRA_EXPIRES = "com.facebook.stub.EXPIRES";
	public static final String EXTRA_POST_ID = "com.facebook.stub.POST_ID";
	public static final String EXTRA_DID_COMPLETE = "com.facebook.stub.DID_COMPLETE";
	public static final String EXTRA_ERROR = "com.facebook.stub.ERROR";

	/** Tokens of the local sign-in last 60 days, like long-lived Facebook tokens. */
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	/** Starts this screen from the caller for the given request code. */
	public static void start(Activity from, int requestCode, Intent request) {
		request.setClass(from, FacebookActivity.class);
		from.startActivityForResult(request, requestCode);
	}

	/** Starts the sign-in asking for these permissions (none for null). */
	public static void startLogin(Activity from, int requestCode, Collection<String> permissions) {
		Intent signIn = new Intent();
		signIn.putExtra(EXTRA_ACTION, ACTION_LOGIN);
		signIn.putStringArrayListExtra(EXTRA_PERMISSIONS,
				permissions != null ? new ArrayList<String>(permissions) : new ArrayList<String>());
		start(from, requestCode, signIn);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		Intent result = new Intent();
		int resultCode = RESULT_OK;
		try {
			String action = request.getStringExtra(EXTRA_ACTION);
			if (ACTION_LOGIN.equals(action)) {
				signIn(request, result);
			} else if (ACTION_SHARE.equals(action)) {
				share(request, result);
			} else if (ACTION_INVITE.equals(action)) {
				invite(request, result);
			} else {
				throw new FacebookException("Unknown request: " + action);
			}
		} catch (FacebookException e) {
			resultCode = RESULT_CANCELED;
			result.putExtra(EXTRA_ERROR, e.getMessage());
		}
		setResult(resultCode, result);
		finish();
	}

	private void signIn(Intent request, Intent result) {
		JSONObject account = LocalGraph.readAccount();
		ArrayList<String> permissions = request.getStringArrayListExtra(EXTRA_PERMISSIONS);
		result.putExtra(EXTRA_TOKEN, LocalGraph.issueToken(account));
		result.putExtra(EXTRA_USER_ID, account.optString("id"));
		result.putStringArrayListExtra(EXTRA_PERMISSIONS,
				permissions != null ? permissions : new ArrayList<String>());
		result.putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
	}

	private void share(Intent request, Intent result) {
		JSONObject posted = LocalGraph.post(request.getStringExtra(EXTRA_TOKEN), "me/feed",
				params(request));
		result.putExtra(EXTRA_POST_ID, posted.optString("id"));
	}

	private void invite(Intent request, Intent result) {
		// The invite screen signs the local account in by itself when the app has no token.
		String token = request.getStringExtra(EXTRA_TOKEN);
		if (token == null) {
			token = LocalGraph.issueToken(LocalGraph.readAccount());
		}
		LocalGraph.post(token, "me/apprequests", params(request));
		result.putExtra(EXTRA_DID_COMPLETE, true);
	}

	private static JSONObject params(Intent request) {
		String json = request.getStringExtra(EXTRA_PARAMS);
		try {
			return json != null ? new JSONObject(json) : new JSONObject();
		} catch (JSONException e) {
			throw new FacebookException("Bad request: " + e.getMessage());
		}
	}
}
