/*
 * Shows the rate-it dialog at most once per process and resets the rate-it counters however the
 * user leaves it. The positive button opens the app's market page, while the cancel button and
 * cancelling the dialog only reset. resetCounter stores the current time as the last showing and
 * sets the run count to 0. CheckRateItAction then needs five more counted runs and over 30 days
 * before it posts the dialog again.
 */
package com.telmezo.ams.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.telmezo.ams.R;
import com.telmezo.ams.content.AmsContentProvider;
import com.telmezo.ams.content.AmsDbHelper;

public class ShowRateItAction extends AmsAction {
	/**
	 * Static, so it stays set for the life of the process and later instances skip the dialog.
	 */
	private static boolean shown = false;
	
	public ShowRateItAction(Activity context) {
		super(context);
	}

	@Override
	public void run() {
		// Builds a dialog, so it must be called on the UI thread.
		if (!shown) {
			shown = true;
			new AlertDialog.Builder(context)
				.setIcon(R.drawable.icon)
				.setTitle(context.getString(R.string.lstr_app_name))
				.setMessage(context.getString(R.string.lstr_rate_it_dialog_message))
				.setPositiveButton(context.getString(R.string.lstr_rate_it_title),
						new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.telmezo.ams"));
						 // Resetting before the launch means the counters reset even when no app
						 // can open the market link.
						 resetCounter();
						 try {
							 context.startActivity(intent);
						 } catch (ActivityNotFoundException e) {
							 // No app can open the market link
						 }
					 }
				}).setNegativeButton(context.getString(R.string.lstr_button_cancel_title),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								resetCounter();
							}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								resetCounter();
							}
				}).show();
		}
	}
	
	private void resetCounter() {
		AmsDbHelper db = new AmsDbHelper(context);
		db.deleteSetting(AmsContentProvider.Settings.RATEIT_DIALOG_LAST_SHOW.toString());
		db.insertSetting(AmsContentProvider.Settings.RATEIT_DIALOG_LAST_SHOW.toString(), String.valueOf(System.currentTimeMillis()));
		db.deleteSetting(AmsContentProvider.Settings.TIMES_RUN.toString());
		db.insertSetting(AmsContentProvider.Settings.TIMES_RUN.toString(), "0");
	}
}
