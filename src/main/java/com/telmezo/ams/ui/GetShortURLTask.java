/*
 * Fetches a short link on a background thread and hands it to a listener on the UI thread, showing
 * a progress dialog meanwhile. It must be executed with two string parameters, which are passed in
 * order to CommonUtil.getShortLinkUrl. After delivery the listener and activity references are
 * dropped, so a task instance reports at most once.
 */
package com.telmezo.ams.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.telmezo.ams.R;
import com.telmezo.ams.util.CommonUtil;

public class GetShortURLTask extends AsyncTask<String, Void, String> {
		private ProgressDialog pd;
		private URLShortenerListener listener;
		private Activity activity;

		public GetShortURLTask(Activity activity, URLShortenerListener consumer) {
			this.activity = activity;
			listener = consumer;
		}

		@Override
		protected String doInBackground(String... params) {
			return CommonUtil.getShortLinkUrl(params[0], params[1]);
		}

		@Override
		protected void onPreExecute() {
			if (pd == null || !pd.isShowing()) {
				pd = ProgressDialog.show(activity, 
						activity.getText(R.string.lstr_wibi_authenticating_title),
						activity.getText(R.string.lstr_please_wait_message), true, true);
			}
		}
		@Override
		protected void onPostExecute(String result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
			if (listener != null) {
				listener.setShortURL(result);
				listener = null;
			}
			// Dropping the activity reference after delivery keeps the finished task from holding
			// the screen.
			activity = null;
		}
	}
