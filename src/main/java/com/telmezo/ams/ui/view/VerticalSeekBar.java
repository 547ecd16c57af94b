/*
 * Turns a stock AbsSeekBar upright. It swaps width and height when measuring and sizing, turns the
 * canvas when drawing, and maps a touch's y position to progress in its own touch handling. The
 * change listener is this class's own interface and is called from setProgress. fromUser is true
 * only during a setProgress that a touch caused.
 */
package com.telmezo.ams.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsSeekBar;

/**
 * A seek bar standing upright: the bottom is 0, the top is the maximum. It draws a normal seek
 * bar turned by a quarter and maps touches along its height to progress. Listeners hear of
 * every change, and whether the user made it.
 */
public class VerticalSeekBar extends AbsSeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener listener;
	/**
	 * Set only around the setProgress call in trackTouch, so listeners can tell drags apart from
	 * changes made in code.
	 */
	private boolean fromUser = false;

	public VerticalSeekBar(Context context) {
		this(context, null);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Width and height are swapped so the parent class lays the track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// Turned by -90 degrees, the drawing would fall outside the view. Shifting it by the
		// height brings it back, with the track's start at the bottom.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		int old = getProgress();
		super.setProgress(progress);
		// the thumb is placed from the turned size
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		// Listeners hear only real changes; setting the current value again calls nothing.
		if (listener != null && getProgress() != old) {
			listener.onProgressChanged(this, getProgress(), fromUser);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			trackTouch(event);
			setPressed(false);
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		}
		// While the view is enabled, every event is consumed, including actions not handled above.
		return true;
	}

	private void trackTouch(MotionEvent event) {
		// This is zero or less before layout, or when padding fills the view, and the touch is
		// then ignored.
		int available = getHeight() - getPaddingTop() - getPaddingBottom();
		if (available <= 0) {
			return;
		}
		float y = event.getY() - getPaddingTop();
		// Example: with height 200, no padding and max 100, a touch at y 50 gives 100 - 25 = 75,
		// and y 0 gives 100. Touches outside the track are clamped to the range 0 to max.
		int progress = getMax() - (int) (getMax() * y / available);
		progress = Math.max(0, Math.min(getMax(), progress));
		fromUser = true;
		setProgress(progress);
		fromUser = false;
	}
}
