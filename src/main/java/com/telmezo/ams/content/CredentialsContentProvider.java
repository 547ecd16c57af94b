/*
 * Serves stored account credentials and the configured app id to other components as read-only
 * cursors with at most one row. The static UriMatcher sends "accounts/<key>" to a
 * CredentialsStorage lookup keyed by the last path segment, and "config/app_id" to the "appId"
 * entry of the default shared preferences. query and getType dispatch on the same match codes and
 * throw IllegalArgumentException for any other URI. Insert, update and delete change nothing, so
 * data can only be read through this provider.
 */
package com.telmezo.ams.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.channelauth.Credentials;
import com.telmezo.ams.channelauth.CredentialsStorage;

public class CredentialsContentProvider extends ContentProvider {

	/**
	 * Column names of the cursors built in query: account rows use the first two, app id rows use
	 * only the third.
	 */
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_PASSWORD = "password";
	public static final String COLUMN_APP_ID = "app_id";

    // content provider authority
    static final String PROVIDER_NAME = "com.telmezo.ams.provider.credentials";

    // Used for the UriMatcher
    static final int ACCOUNT_URI_INDEX = 1;
    static final int APP_ID_URI_INDEX = 2;

    /**
     * Filled by the static block at the end of the class, which runs at class load, so the
     * patterns exist before any query or getType call.
     */
    static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	@Override
	public boolean onCreate() {
		// No setup is needed because each query reads from storage when it is called.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;

        switch(uriMatcher.match(uri)) {

            case ACCOUNT_URI_INDEX:
    			// The cursor gets its columns even when no account is found, so a miss yields an
    			// empty cursor rather than null, e.g. "accounts/abc" with nothing stored under
    			// "abc" returns zero rows.
    			MatrixCursor accountCursor = new MatrixCursor(new String[] {COLUMN_USERNAME, COLUMN_PASSWORD});
                Credentials cr = new Credentials();
                // read fills cr and reports whether it succeeded; a row is added only on success.
                if (CredentialsStorage.read(AmsApplication.getContext(), uri.getLastPathSegment(), cr, false)) {
                    Object[] rowData = new Object[]{cr.getUsername(), cr.getPassword()};
                    accountCursor.addRow(rowData);
                }
    			cursor = accountCursor;
            break;

            case APP_ID_URI_INDEX:
                MatrixCursor appIdCursor = new MatrixCursor(new String[] {COLUMN_APP_ID});
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
                String appId = prefs.getString("appId", null);
                // A missing or empty "appId" preference gives an empty cursor, never a row holding
                // an empty value.
                if (appId != null && !appId.isEmpty()) {
                    Object[] rowData = new Object[]{appId};
                    appIdCursor.addRow(rowData);
                }
                cursor = appIdCursor;
            break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
        String mimeType;

        switch (uriMatcher.match(uri)){

            case ACCOUNT_URI_INDEX:
                // Both types use the single-item prefix because each matched URI yields at most
                // one row.
                mimeType = "vnd.android.cursor.item/vnd.telmezo.ams.accounts";
                break;

            case APP_ID_URI_INDEX:
                mimeType = "vnd.android.cursor.item/vnd.telmezo.ams.config.appId";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return mimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// null for read-only access
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// 0 for read-only access
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// 0 for read-only access
		return 0;
	}

    static {

        // to get the account stored under the last path segment
        uriMatcher.addURI(PROVIDER_NAME, "accounts/*", ACCOUNT_URI_INDEX);

        // to get the app_id 
        uriMatcher.addURI(PROVIDER_NAME, "config/app_id", APP_ID_URI_INDEX);
    }
}
