/*
 * Shows a dialog titled with the installed version and the what's-new text, closed by a single OK
 * button.
 */
package com.telmezo.ams.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.telmezo.ams.R;

public class ShowWhatsNewAction extends AmsAction {

	public ShowWhatsNewAction(Activity context) {
		super(context);
	}

	@Override
	public void run() {
		// Used in the title when the package lookup fails.
		String currentVersion = "1.0";
		try {
			currentVersion = context.getPackageManager().getPackageInfo("com.telmezo.ams", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		new AlertDialog.Builder(context)
			.setTitle(String.format(context.getString(R.string.lstr_whats_new_title),currentVersion))
			.setMessage(context.getString(R.string.lstr_whats_new_text))
			.setNegativeButton(context.getString(R.string.lstr_button_ok_title),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
			}).show();
	}
}
