/*
 * Shows a dialog saying a newer version is out: OK opens the app's store page, found by its own
 * package name, and Cancel only closes the dialog.
 */
package com.telmezo.ams.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.telmezo.ams.R;

/**
 * Tells the user that a newer version is out; "OK" opens the app's page in the store.
 */
public class ShowUpdateDialogAction extends AmsAction {

	public ShowUpdateDialogAction(Activity context) {
		super(context);
	}

	@Override
	public void run() {
		// Nothing is shown once the activity is finishing, since its window is going away.
		if (context.isFinishing()) {
			return;
		}
		// The package name is read once here so the click listener needs only this string.
		final String packageName = context.getPackageName();
		new AlertDialog.Builder(context)
			.setIcon(R.drawable.icon)
			.setTitle(context.getString(R.string.lstr_update_available))
			.setMessage(context.getString(R.string.lstr_newer_version_available))
			.setPositiveButton(context.getString(R.string.lstr_button_ok_title),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							openStore(packageName);
						}
			}).setNegativeButton(context.getString(R.string.lstr_button_cancel_title),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
			}).show();
	}

	private void openStore(String packageName) {
		// A market link opens only if some installed app handles it; otherwise startActivity
		// throws, and the error is logged so the click does nothing.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("IMS:ShowUpdateDialogAction", "No app can open " + intent.getData());
		}
	}
}
