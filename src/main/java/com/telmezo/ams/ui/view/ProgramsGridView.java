package com.telmezo.ams.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of movie posters in a movie channel's selector.
 */
public class ProgramsGridView extends GridView {

	public ProgramsGridView(Context context) {
		super(context);
	}

	public ProgramsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgramsGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
