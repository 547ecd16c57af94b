package com.telmezo.ams.ui.utils;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives every tab an empty view; the screen shows the content itself, outside the TabHost.
 */
public class DummyTabContentFactory implements TabHost.TabContentFactory {

	private final Context context;

	public DummyTabContentFactory(Context context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		View view = new View(context);
		view.setMinimumWidth(0);
		view.setMinimumHeight(0);
		return view;
	}
}
