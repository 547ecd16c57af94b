// Stand-in for the old AdMob SDK's com.google.ads.AdView (ads never fill: the view stays empty); only the members the app calls.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** No ad server answers here, so no ad fills the view: whatever it showed is removed. */
	@Override
	public void loadAd(AdRequest request) {
		removeAllViews();
	}
}
