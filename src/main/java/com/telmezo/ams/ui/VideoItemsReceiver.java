/*
 * Hides the loading spinner beside each thumbnail once its message is handled. The ImageView's
 * parent must be a FrameLayout containing the item_spinner view.
 */
package com.telmezo.ams.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telmezo.ams.R;
import com.telmezo.ams.cwac.thumbnail.ThumbnailMessage;

public class VideoItemsReceiver extends BaseReceiver {

	public VideoItemsReceiver(AmsActivity activity) {
		super(activity);
	}
	
	protected void postReceive(ThumbnailMessage message) {
		ImageView imageView = message.getImageView();
		FrameLayout frameLayout = (FrameLayout)imageView.getParent();
		ImageView spinnerView = (ImageView)frameLayout.findViewById(R.id.item_spinner);
		// The animation is cleared before hiding the spinner.
		spinnerView.clearAnimation();
		spinnerView.setVisibility(View.GONE);
	}
}
