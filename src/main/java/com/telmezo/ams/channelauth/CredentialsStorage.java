/*
 * Stores per-channel username and password pairs in a private SharedPreferences file, under the
 * channel key plus a suffix. When the local pair is missing, it falls back to a credentials
 * content provider of the sibling package. check and read treat a null or empty value as absent. A
 * successful import is written back locally, so the next lookup finds it without the provider.
 */
package com.telmezo.ams.channelauth;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

public class CredentialsStorage {

    private static final String CREDENTIALS_FILE_KEY = "channel-credentials";
    private static final String USERNAME_KEY_POSTFIX = "_username";
    private static final String PASSWORD_KEY_POSTFIX = "_password";

    public static boolean check(Context context, String derivedChannelKey) {
	boolean success = false;
	// Mode 0 is Context.MODE_PRIVATE.
	SharedPreferences savedSession = context.getSharedPreferences(
		CREDENTIALS_FILE_KEY, 0);
	String username = savedSession.getString(derivedChannelKey
		+ USERNAME_KEY_POSTFIX, null);
	String password = savedSession.getString(derivedChannelKey
		+ PASSWORD_KEY_POSTFIX, null);
	if (username != null && username.length() > 0 && password != null
		&& password.length() > 0) {
	    success = true;
	}
	if (!success) {
	    // The Credentials object is thrown away, but a successful import still writes the pair
	    // into the preferences.
	    success = importAcrossApp(context, derivedChannelKey,
		    new Credentials());
	}
	return success;
    }

    /**
     * Fills the given object in place even on failure, so after false it may hold nulls or only
     * one value. Passing crossApplication as false skips the provider lookup.
     */
    public static boolean read(Context context, String derivedChannelKey,
	    Credentials credentials, boolean crossApplication) {
	boolean success = false;
	SharedPreferences savedSession = context.getSharedPreferences(
		CREDENTIALS_FILE_KEY, 0);
	credentials.setUsername(savedSession.getString(derivedChannelKey
		+ USERNAME_KEY_POSTFIX, null));
	credentials.setPassword(savedSession.getString(derivedChannelKey
		+ PASSWORD_KEY_POSTFIX, null));
	if (credentials.getUsername() != null
		&& credentials.getUsername().length() > 0
		&& credentials.getPassword() != null
		&& credentials.getPassword().length() > 0) {
	    success = true;
	}
	if (!success && crossApplication) {
	    success = importAcrossApp(context, derivedChannelKey, credentials);
	}
	return success;
    }

    /**
     * commit writes synchronously and returns whether the preferences were saved.
     */
    public static boolean write(Context context, String derivedChannelKey,
	    Credentials credentials) {
	SharedPreferences.Editor savedSessionEditor = context
		.getSharedPreferences(CREDENTIALS_FILE_KEY, 0).edit();
	savedSessionEditor.putString(derivedChannelKey + USERNAME_KEY_POSTFIX,
		credentials.getUsername());
	savedSessionEditor.putString(derivedChannelKey + PASSWORD_KEY_POSTFIX,
		credentials.getPassword());
	return savedSessionEditor.commit();
    }

    /**
     * Both keys are removed in one commit, so a failed commit leaves the pair whole.
     */
    public static boolean clear(Context context, String derivedChannelKey) {
	SharedPreferences.Editor editor = context.getSharedPreferences(
		CREDENTIALS_FILE_KEY, 0).edit();
	editor.remove(derivedChannelKey + USERNAME_KEY_POSTFIX);
	editor.remove(derivedChannelKey + PASSWORD_KEY_POSTFIX);
	return editor.commit();
    }

    /**
     * Reads the credentials for the given channel from the credentials
     * provider of the sibling app (the "premium" variant of this package, or
     * the plain one when this is the premium variant) and stores them locally.
     * 
     * @return true if credentials were found and imported
     */
    private static boolean importAcrossApp(Context context,
	    String derivedChannelKey, Credentials credentials) {
	String currentPackageName = context.getPackageName();
	StringBuffer tmpPackageName = new StringBuffer("content://");
	if (currentPackageName.endsWith("premium")) {
	    tmpPackageName
		    .append(currentPackageName.substring(0,
			    currentPackageName.length() - 7));
	} else {
	    tmpPackageName.append(currentPackageName);
	    tmpPackageName.append("premium");
	}
	tmpPackageName.append(".provider.credentials/accounts/");
	tmpPackageName.append(derivedChannelKey);

	Uri accountsUri = Uri.parse(tmpPackageName.toString());
	ContentResolver cr = context.getContentResolver();
	if (cr != null) {
	    Cursor managedCursor = null;
	    // Any exception from the query, for example when no such provider is installed, returns
	    // false before anything is changed.
	    try {
		managedCursor = cr.query(accountsUri, null, null, null, null);
	    } catch (Exception ex) {
		return false;
	    }

	    try {
	    // Only the first row is read. The finally block closes the cursor on both the found and
	    // not-found paths.
	    if (managedCursor != null && managedCursor.moveToFirst()) {
		credentials.setUsername(managedCursor.getString(managedCursor
			.getColumnIndex("username")));
		credentials.setPassword(managedCursor.getString(managedCursor
			.getColumnIndex("password")));
		write(context, derivedChannelKey, credentials);
		return true;
	    }
	    } finally {
		if (managedCursor != null) {
		    managedCursor.close();
		}
	    }
	}
	return false;
    }
}
