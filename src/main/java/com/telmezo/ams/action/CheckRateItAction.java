/*
 * Counts app runs in the settings table and posts the rate-it dialog once enough runs and enough
 * time have passed since it was last shown. run sleeps two seconds and reads TIMES_RUN and
 * RATEIT_DIALOG_LAST_SHOW through AmsDbHelper. It then increments the count and posts
 * ShowRateItAction to the HomeActivity handler when both thresholds are met.
 */
package com.telmezo.ams.action;

import android.app.Activity;

import com.telmezo.ams.content.AmsContentProvider;
import com.telmezo.ams.content.AmsDbHelper;
import com.telmezo.ams.ui.HomeActivity;

public class CheckRateItAction extends AmsAction {
	/**
	 * 86,400,000 ms per day times 30 gives 2,592,000,000 ms.
	 */
	private static final long TIME_SINCE_LAST_POPUP_THRESHOLD = 86400000L * 30; // 30 days
	private static final int TIMES_RUN_THRESHOLD = 5;
	
	public CheckRateItAction(Activity context) {
		super(context);
	}

	@Override
	public void run() {
		try {
			Thread.sleep(2000);
			AmsDbHelper db = new AmsDbHelper(context);
			String timesRunStr = db.getSetting(AmsContentProvider.Settings.TIMES_RUN.toString());
			String dialogLastShowTimeStr = db.getSetting(AmsContentProvider.Settings.RATEIT_DIALOG_LAST_SHOW.toString());
			
			// If either setting is missing, both are written fresh, with the count at 1 and the
			// clock at now, and no dialog is considered on this run.
			if (timesRunStr == null || dialogLastShowTimeStr == null) {
				db.insertSetting(AmsContentProvider.Settings.TIMES_RUN.toString(), String.valueOf(1));
				db.insertSetting(AmsContentProvider.Settings.RATEIT_DIALOG_LAST_SHOW.toString(), String.valueOf(System.currentTimeMillis()));
				return;
			}
			int timesRun = Integer.valueOf(timesRunStr) + 1;
			
			// Deleting then inserting replaces the stored count.
			db.deleteSetting(AmsContentProvider.Settings.TIMES_RUN.toString());
			db.insertSetting(AmsContentProvider.Settings.TIMES_RUN.toString(), String.valueOf(timesRun));
				
			long dialogLastShowTime = Long.valueOf(dialogLastShowTimeStr);

			// For example, the fifth counted run 31 days after the last showing posts the dialog.
			// A context that is not a HomeActivity makes the cast throw, and the error is
			// swallowed.
			if (timesRun >= TIMES_RUN_THRESHOLD && (System.currentTimeMillis() - dialogLastShowTime) > TIME_SINCE_LAST_POPUP_THRESHOLD) {
			       ShowRateItAction showRateit = new ShowRateItAction(context);
			       ((HomeActivity)context).getHandler().post(showRateit);
			}
		} catch (Exception e) {}
	}
}
