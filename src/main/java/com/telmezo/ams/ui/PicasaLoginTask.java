package com.telmezo.ams.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.telmezo.ams.R;
import com.telmezo.ams.exception.LoginException;
import com.telmezo.ams.picasa.PicasaLogin;

/**
 * Signs in to Picasa off the UI thread with the user name and password given to execute(), behind
 * a progress dialog, and answers the activity with onLoginResult(1004, code): 200 signed in, 403
 * user name or password rejected, 503 the sign-in could not be done. The task's result is the
 * auth token (null when not signed in).
 */
public class PicasaLoginTask extends AsyncTask<String, Void, String> {

	public static final int REQUEST_CODE = 1004;

	private AuthorizableActivity activity;
	private ProgressDialog pd;
	private int resultCode = 503;

	public PicasaLoginTask(AuthorizableActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		if (activity instanceof Activity && (pd == null || !pd.isShowing())) {
			Activity a = (Activity) activity;
			pd = ProgressDialog.show(a, a.getText(R.string.lstr_picasa_signing_in_message),
					a.getText(R.string.lstr_please_wait_message), true, true);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		if (params == null || params.length < 2) {
			resultCode = 403;
			return null;
		}
		try {
			PicasaLogin.login(params[0], params[1]);
			resultCode = 200;
		} catch (LoginException e) {
			resultCode = 403;
		} catch (Exception e) {
			Log.w("IMS:PicasaLoginTask", "Picasa sign-in failed", e);
			resultCode = 503;
		}
		return PicasaLogin.getAuthToken();
	}

	@Override
	protected void onPostExecute(String token) {
		dismiss();
		if (activity != null) {
			try {
				activity.onLoginResult(REQUEST_CODE, resultCode);
			} finally {
				activity = null;
			}
		}
	}

	@Override
	protected void onCancelled(String token) {
		dismiss();
		activity = null;
	}

	private void dismiss() {
		if (pd != null && pd.isShowing()) {
			try {
				pd.dismiss();
			} catch (Exception e) {
				// the window is gone already
			}
		}
		pd = null;
	}
}
