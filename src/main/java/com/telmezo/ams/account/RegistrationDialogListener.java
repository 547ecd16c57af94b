package com.telmezo.ams.account;

/**
 * Listens for notifications from the registration dialog.
 */
public interface RegistrationDialogListener {
    /**
     * Called when the Dismiss "button" is clicked.
     */
    void onClickDismiss();
}
