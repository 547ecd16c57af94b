package com.telmezo.ams.channelauth;

import android.content.Intent;

import com.telmezo.ams.service.data.Channel;

/**
 * This interface must be implemented by the caller in order to provide a
 * callback function for receiving the result of the login action.
 */
public interface Authorizable {

    /**
     * Invoked to receive login results.
     */
    public void onLoginResult(int requestCode, int resultCode, Channel channel,
	    Intent data);

    public void onStartLogin();
}
