package com.telmezo.ams.util;

import android.app.Activity;
import android.content.Intent;

import com.telmezo.ams.R;

/**
 * E-mail sharing helpers.
 */
public class EmailShareUtils {

    /** Request code of the invite mail; its result marks a sent invitation. */
    public static final int REQUEST_EMAIL_INVITE = 1008;

    private static final String APP_STORE_URL = "https://play.google.com/store/apps/details?id=com.telmezo.ams";

    /**
     * Lets the user pick a mail app to invite a friend, with a subject and a text that carries
     * the app's store link. The activity gets the result with REQUEST_EMAIL_INVITE.
     */
    public static void emailInvite(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.lstr_invite_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.lstr_invite_email_text, APP_STORE_URL));
        activity.startActivityForResult(Intent.createChooser(intent, "Send Email"), REQUEST_EMAIL_INVITE);
    }
}
