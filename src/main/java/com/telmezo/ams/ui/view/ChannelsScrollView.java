package com.telmezo.ams.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.telmezo.ams.ui.RemoteSelectorV2;

/**
 * A ScrollView that asks its selector for the next page of videos when the user scrolls down
 * close to the end of the content.
 */
public class ChannelsScrollView extends ScrollView {

	/** Distance to the bottom, in pixels, below which more videos are asked for. */
	private static final int LOAD_MORE_DISTANCE = 1000;

	private RemoteSelectorV2 remoteSelector;

	public ChannelsScrollView(Context context) {
		super(context);
	}

	public ChannelsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChannelsScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRemoteSelector(RemoteSelectorV2 remoteSelector) {
		this.remoteSelector = remoteSelector;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (remoteSelector == null || getChildCount() == 0 || t <= oldt) {
			// Only scrolling down can bring the end closer.
			return;
		}
		View content = getChildAt(getChildCount() - 1);
		int difference = content.getBottom() - (getHeight() + getScrollY());
		if (difference < LOAD_MORE_DISTANCE) {
			remoteSelector.loadMoreVideos(difference);
		}
	}
}
