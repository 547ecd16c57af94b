/*
 * Base for Runnable actions that act on an Activity held in context.
 */
package com.telmezo.ams.action;

import android.app.Activity;

public abstract class AmsAction implements Runnable {
	protected Activity context;
	
	public AmsAction(Activity context) {
		this.context = context;
	}
}
