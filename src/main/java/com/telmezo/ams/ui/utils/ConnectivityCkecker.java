/*
 * Polls connectivity every three seconds on its own thread. On the first failed check, it opens
 * the no-internet screen matching the device size with request code 1011 and stops. cancel ends
 * the loop once the current sleep finishes.
 */
package com.telmezo.ams.ui.utils;

import android.app.Activity;
import android.content.Intent;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.ui.NoInternetActivity;
import com.telmezo.ams.ui.xlarge.NoInternetActivityXLarge;
import com.telmezo.ams.util.NetworkUtil;

public class ConnectivityCkecker extends Thread {
	
	private Activity activity;
	
	/**
	 * Volatile so that a cancel made from another thread is seen by the polling loop.
	 */
	private volatile boolean stopped;
	
	public ConnectivityCkecker(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// Reset when the thread starts, so a cancel made before run begins is undone.
		stopped = false;
		while(!stopped) {
			try {
				Thread.sleep(3000);
				if(!NetworkUtil.isOnline()){
				    Intent noInternetIntent = null;
				    if(AmsApplication.isXLarge()) {
				        noInternetIntent = new Intent(activity, NoInternetActivityXLarge.class);
				    }
				    else {
				        noInternetIntent = new Intent(activity, NoInternetActivity.class);
				    }
				    activity.startActivityForResult(noInternetIntent, 1011);
					stopped = true;
				}
			}
			catch(Exception ex) {
				// keep polling until cancelled
			}
		}
	}
	
	public void cancel() {
		stopped = true;
	}
}
