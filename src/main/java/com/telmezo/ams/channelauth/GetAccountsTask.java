/*
 * Sends a GET request to the app server on a background thread and decodes the body as UTF-8. The
 * resulting string, or null on any I/O error, is delivered to the listener on the main thread.
 * Cancelling drops the listener.
 */
package com.telmezo.ams.channelauth;

import android.os.AsyncTask;
import android.util.Log;

import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.FlippsHttpResponse;

import java.io.IOException;

/**
 * Fetches the accounts response from the app server and hands it to the
 * listener.
 */
public class GetAccountsTask extends AsyncTask<Void, Void, String> {

    private GetAccountsListener listener;

    public static final String TAG = "GetAccountsTask";

    public GetAccountsTask(GetAccountsListener listener) {
	this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
	super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {

	String result = null;

	try {
	    String basePath = "http://" + RemoteGateway.appServer + "/app/";
	    AmsProperties httpParams = AmsProperties.getInstance("B");

	    FlippsHttpResponse resp = RemoteGateway.doGetRequest(basePath,
		    ".info", httpParams, -1);

	    // An empty or missing body becomes an IOException, so it follows the same logging path and
	    // the listener receives null.
	    byte[] body = resp.getBody();
	    if (body != null && body.length > 0) {
		result = new String(body, "UTF8");
	    } else {
		throw new IOException("No response.");
	    }
	} catch (IOException e) {
	    Log.e(TAG, "Error while reading/writing to the connection.", e);
	}
	return result;
    }

    @Override
    protected void onPostExecute(final String result) {
	super.onPostExecute(result);
	// The null check covers a listener cleared by onCancelled.
	if (listener != null)
	    listener.onGetAccountsResult(result);
    }

    @Override
    protected void onCancelled() {
	super.onCancelled();
	// AsyncTask does not call onPostExecute after a cancel; clearing the field also drops the
	// reference to the listener.
	this.listener = null;
    }

}
