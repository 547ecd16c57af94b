/*
 * An ImageView whose height follows its width by a ratio taken from XML attributes. When both
 * ratio values are non-zero, measuring keeps the offered width and derives the height from it.
 * Otherwise normal ImageView measuring is used.
 */
package com.telmezo.ams.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.telmezo.ams.R;

public class ImageViewWithAspectRatio extends ImageView {
	/**
	 * This sets the x axis's aspect ratio in respect to the y axis.
	 */
	private int xAspect;

	/**
	 * This sets the y axis's aspect ratio in respect to the x axis.
	 */
	private int yAspect;

	public ImageViewWithAspectRatio(Context context) {
		// Without attributes both aspects stay 0, so this view measures like a plain ImageView.
		super(context);
	}

	public ImageViewWithAspectRatio(Context context, AttributeSet attrs) {
		super(context, attrs);
	    TypedArray typedArray = context.obtainStyledAttributes(attrs,
	            R.styleable.ImageViewWithAspectRatio);
	    // Indexes 0 and 1 are positions in the ImageViewWithAspectRatio styleable array. A missing
	    // attribute defaults to 0, which turns the ratio off.
	    xAspect = typedArray.getInt(0, 0);
	    yAspect = typedArray.getInt(1, 0);
	    typedArray.recycle();
	}

	public ImageViewWithAspectRatio(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    TypedArray typedArray = context.obtainStyledAttributes(attrs,
	            R.styleable.ImageViewWithAspectRatio);
	    xAspect = typedArray.getInt(0, 0);
	    yAspect = typedArray.getInt(1, 0);
	    typedArray.recycle();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (xAspect != 0 && yAspect != 0) {
			// The spec's mode is ignored and its size taken as the width. Example: with x = 16 and
			// y = 9, a width of 320 gives a height of 320*9/16 = 180, truncated by integer
			// division.
			int newWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			int newHeight = newWidth * yAspect / xAspect;
			setMeasuredDimension(newWidth, newHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
