/*
 * A StaggeredGridView that drops the child top margin on extra-large screens. It also never hands
 * a zero width to size-change handling, falling back to the measured width and then to the display
 * width.
 */
package com.telmezo.ams.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.telmezo.ams.AmsApplication;
import com.etsy.android.grid.StaggeredGridView;

public class CustomStaggeredGridView extends StaggeredGridView {

	public CustomStaggeredGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomStaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomStaggeredGridView(Context context) {
		super(context);
	}

	@Override
	protected int getChildTopMargin(int t) {
		// No top margin on tablets.
		if (AmsApplication.isXLarge()) {
			return 0;
		}
		return super.getChildTopMargin(t);
	}

	@Override
	protected void onSizeChanged(int w, int h) {
		// Fall back to the measured width, then to the screen width.
		if (w == 0) {
			w = getMeasuredWidth();
		}

		// The measured width can still be 0 before the first measure pass, so the display width is
		// the final fallback.
		super.onSizeChanged((w == 0) ? getResources().getDisplayMetrics().widthPixels : w, h);
	}
}
