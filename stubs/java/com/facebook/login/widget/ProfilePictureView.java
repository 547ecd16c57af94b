// Stand-in for the Facebook SDK 4.x login.widget.ProfilePictureView (local sign-in service); only the members the app calls.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.internal.LocalGraph;

/** Shows the picture of the profile, as the local graph has it; nothing for a null or unknown id. */
public class ProfilePictureView extends FrameLayout {

	private final ImageView image;

	public ProfilePictureView(Context context) {
		this(context, null);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProfilePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setProfileId(String profileId) {
		image.setImageBitmap(profileId != null ? LocalGraph.picture(profileId) : null);
	}
}
