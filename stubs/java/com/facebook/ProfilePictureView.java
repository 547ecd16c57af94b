// Stand-in for the Facebook SDK 3.x ProfilePictureView, at the path the app imports (local sign-in service); only the members the app calls.
package com.facebook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.internal.LocalGraph;

/** Shows the picture of the user, as the local graph has it; nothing for a null or unknown user. */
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

	public void setUserId(String userId) {
		image.setImageBitmap(userId != null ? LocalGraph.picture(userId) : null);
	}
}
