/*
 * Runs the login off the UI thread. It shows a progress dialog over the owning activity and opens
 * the session with the given username and password. On success it also logs the channel in to the
 * sharing service, then hands the response code back through onLoginResult. The activity reference
 * is cleared after the first result or on cancel, so each task reports at most once.
 */
package com.telmezo.ams.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.wibi.WibiSessionManager;

public class WibiLoginTask extends AsyncTask<String, Void, Integer> {

	private AuthorizableActivity activity;
	private ProgressDialog pd;
	
	public WibiLoginTask(AuthorizableActivity activity) {
		this.activity = activity;
	}

	/**
	 * On cancel the dialog is closed and the activity dropped, so a cancelled login reports
	 * nothing.
	 */
	protected void onCancelled(Integer result) {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
		activity = null;
	}

	protected void onPreExecute() {
		if (pd == null || !pd.isShowing()) {
			// The activity given to the constructor must also be an Activity, because it is cast
			// here to host the dialog.
			pd = new ProgressDialog((Activity)activity, R.style.WibiProgressDialogStyle);
			pd.getWindow().setBackgroundDrawableResource(android.R.color.transparent);// this removes the dark overlay
			pd.setTitle(((Activity)activity).getText(R.string.lstr_wibi_authenticating_title));
			pd.setMessage(((Activity)activity).getText(R.string.lstr_please_wait_message));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
		}
	}

	protected Integer doInBackground(String... params) {
		// params[0] is the username and params[1] the password, as passed by
		// WibiLoginActivity.login().
		int response = WibiSessionManager.open(params[0], params[1]);
		if (response == 200) {
			// Log in to the WIBI channel in the sharing service
        	try {
				AmsApplication.getApplication().getSharingService().loginChannel("wibisd");
			} catch (RemoteException e) { /* Should ignore */ }
		}
		return response;
	}
	
	protected void onPostExecute(Integer respCode) {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}

		if (activity != null) {
			try {
				if (respCode == null) {
					Log.w("IMS:WibiLoginActivity", "error: Invalid HTTP response code");
					return;
				}
				// Codes other than 200, 402 and 403 are only logged, and the activity gets no
				// callback for them.
				if (respCode == 200 || respCode == 402 || respCode == 403) {
					activity.onLoginResult(1002, respCode);
					return;
				}
				Log.w("IMS:WibiLoginActivity", "error: Invalid HTTP response code " 
						+ respCode);
			} finally {
				activity = null;
			}
		}
	}
}
