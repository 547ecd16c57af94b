// Stand-in for the Facebook SDK 4.x login.widget.ProfilePictureView (local sign-in service); only the members the app calls.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The 3.x view under its 4.x name: the picture of a profile id, as the local graph has it. */
public class ProfilePictureView extends com.facebook.ProfilePictureView {

	public ProfilePictureView(Context context) {
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProfilePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setProfileId(String profileId) {
		setUserId(profileId);
	}
}
