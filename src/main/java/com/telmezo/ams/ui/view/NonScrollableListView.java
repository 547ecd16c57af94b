package com.telmezo.ams.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose scrolling can be switched off, e.g. while a menu is shown over it. Taps still
 * reach the list; only drags and flings are dropped.
 */
public class NonScrollableListView extends ListView {

	private boolean isScrollEnabled = true;

	public NonScrollableListView(Context context) {
		super(context);
	}

	public NonScrollableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonScrollableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setIsScrollEnabled(boolean isScrollEnabled) {
		this.isScrollEnabled = isScrollEnabled;
		setVerticalScrollBarEnabled(isScrollEnabled);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!isScrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Swallow the move so the list neither scrolls nor flings.
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
