// Stand-in for the old AdMob SDK's com.google.ads.Ad (ads never fill); only the members the app calls.
package com.google.ads;

public interface Ad {

	void loadAd(AdRequest request);
}
