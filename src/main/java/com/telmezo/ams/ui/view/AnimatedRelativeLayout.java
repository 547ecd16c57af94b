/*
 * Makes a RelativeLayout show or hide itself with a slide-and-push animation bounded by a stored
 * maximum height. show waits 500 ms before building its animation, while hide builds one at once
 * and hideDelayed defers hide by 500 ms. Both attach the animation, then start it on a later pass
 * of the message queue.
 */
package com.telmezo.ams.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class AnimatedRelativeLayout extends RelativeLayout {

	private Animation.AnimationListener onCloseListener;
	private Animation.AnimationListener onOpenListener;
	/**
	 * Handed to every animation as its height bound; it stays 0 until setLayoutMaxHeight runs, so
	 * set it before show or hide.
	 */
	private int layoutMaxHeight;

	public AnimatedRelativeLayout(Context context) {
		super(context);
	}

	public AnimatedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setLayoutMaxHeight(int layoutMaxHeight) {
		this.layoutMaxHeight = layoutMaxHeight;
	}

	public int getLayoutMaxHeight() {
		return this.layoutMaxHeight;
	}

	public void show() {
		postDelayed(
				new Runnable() {
					@Override
					public void run() {
						// Drops any animation still attached, such as a running hide, so the new
						// one replaces it.
						clearAnimation();
						final CustomSlideAndPushAnimation inAnimation = 
								new CustomSlideAndPushAnimation(AnimatedRelativeLayout.this, 500, 0, layoutMaxHeight);
						inAnimation.setAnimationListener(onOpenListener);
						setAnimation(inAnimation);		
						post(new Runnable() {
							@Override
							public void run() {
								// Starting in a separate post lets the attach take effect first;
								// invalidate then forces a redraw so the animation is drawn.
								inAnimation.startNow();
								invalidate();
							}
						});			
					}
				}, 500);
	}

	public void hide() {
		clearAnimation();
		final CustomSlideAndPushAnimation outAnimation = 
				new CustomSlideAndPushAnimation(this, 500, 1, layoutMaxHeight);
		outAnimation.setAnimationListener(onCloseListener);
		setAnimation(outAnimation);
		post(new Runnable() {
			@Override
			public void run() {
				outAnimation.startNow();
				invalidate();
			}
		});
	}

	public void hideDelayed() {
		postDelayed(
				new Runnable() {
					@Override
					public void run() {
						hide();
					}
				}, 500);
	}

	public void setOnCloseListener(Animation.AnimationListener onCloseListener) {
		this.onCloseListener = onCloseListener;
	}

	/**
	 * The listener is read only when show's delayed runnable builds the animation, so setting it
	 * during the 500 ms delay still applies.
	 */
	public void setOnOpenListener(Animation.AnimationListener onOpenListener) {
		this.onOpenListener = onOpenListener;
	}
}
