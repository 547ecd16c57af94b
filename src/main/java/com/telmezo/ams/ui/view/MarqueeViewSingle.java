package com.telmezo.ams.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One line of text that scrolls sideways while the marquee runs, used for the "now playing" bar
 * on phones. The text scrolls only when it is wider than the view.
 */
public class MarqueeViewSingle extends TextView {

	public MarqueeViewSingle(Context context) {
		super(context);
		init();
	}

	public MarqueeViewSingle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MarqueeViewSingle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setSingleLine(true);
		setHorizontallyScrolling(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	/**
	 * Replaces the text; a running marquee keeps running with the new text.
	 */
	public void setText1(String text) {
		CharSequence current = getText();
		if (current != null && current.toString().equals(text)) {
			return;
		}
		setText(text);
	}

	/**
	 * A TextView runs its marquee while it is selected.
	 */
	public void startMarquee() {
		setSelected(true);
	}

	public void stopMarquee() {
		setSelected(false);
	}
}
