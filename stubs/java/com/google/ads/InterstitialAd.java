// Stand-in for the old AdMob SDK's com.google.ads.InterstitialAd (ads never fill: the listener gets onFailedToReceiveAd NO_FILL); only the members the app calls.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String adUnitId;
	private volatile AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * The answer comes later on the main thread, as from an ad server, so a listener set right
	 * after loadAd hears it: always no fill.
	 */
	@Override
	public void loadAd(AdRequest request) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AdListener current = listener;
				if (current != null) {
					current.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Nothing was received, so there is nothing to show. */
	public void show() {
		Log.w("InterstitialAd", "No ad loaded for " + adUnitId + ", nothing to show");
	}
}
