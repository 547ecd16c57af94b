package com.telmezo.ams.channelauth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telmezo.ams.service.data.Channel;

/**
 * This is an {@code AsyncTask} that opens the channel session, either with
 * the username and password passed as parameters or with the stored
 * credentials, and reports the result to the caller.
 */
public class LoginTask extends AsyncTask<String, Void, Integer> {

    public static final String TAG = "LoginTask";

    private Context context;

    private Authorizable caller;

    private Channel channel;

    /**
     * Forwarded unchanged to the caller together with the login result.
     */
    private Intent data;

    public LoginTask(Context context, Authorizable caller, Channel channel,
	    Intent data) {
	this.context = context;
	this.caller = caller;
	this.channel = channel;
	this.data = data;
    }

    @Override
    protected void onCancelled(Integer respCode) {
	this.context = null;
	this.caller = null;
    }

    @Override
    protected void onPreExecute() {
	super.onPreExecute();

	this.caller.onStartLogin();
    }

    protected Integer doInBackground(String... params) {
	Integer respCode = null;
	if (params != null && params.length == 2) {
	    respCode = ChannelSessionManager.openSession(channel.getChannelId(),
		    params[0], params[1]);
	} else {
	    respCode = ChannelSessionManager.openSession(channel.getChannelId());
	}
	// -15100: session open, -15101: logged in without subscription
	if (respCode != null
		&& (respCode == -15100 || respCode == -15101)) {
	    channel.getTitle();
	}
	return respCode;
    }

    @Override
    protected void onPostExecute(final Integer respCode) {
	if (this.context == null || this.caller == null) {
	    return;
	}

	try {
	    if (respCode == null) {
		Log.e(TAG, "error: Invalid HTTP response code");
		// the session could not be opened: the caller learns the login failed
		caller.onLoginResult(1002, -15102, channel, data);
		return;
	    }

	    caller.onLoginResult(1002, respCode.intValue(), channel, data);
	} finally {
	    this.context = null;
	    this.caller = null;
	}
    }
}
