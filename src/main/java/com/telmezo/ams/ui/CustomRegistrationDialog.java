package com.telmezo.ams.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telmezo.ams.R;
import com.telmezo.ams.account.RegistrationDialogListener;

/**
 * The message box of the registration screens: one message and an OK button. However the box is
 * closed (OK or Back), the listener, if any, hears onClickDismiss once.
 */
public class CustomRegistrationDialog extends AlertDialog {

	private final RegistrationDialogListener listener;

	public CustomRegistrationDialog(Context context, RegistrationDialogListener listener) {
		super(context);
		this.listener = listener;
		setCancelable(true);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.lstr_button_ok_title),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (CustomRegistrationDialog.this.listener != null) {
					CustomRegistrationDialog.this.listener.onClickDismiss();
				}
			}
		});
	}

	/**
	 * Shows the box with the given string resource as its message.
	 */
	public void show(int messageResId) {
		setMessage(getContext().getText(messageResId));
		show();
	}
}
