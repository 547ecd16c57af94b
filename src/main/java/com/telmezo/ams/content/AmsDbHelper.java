/*
 * Keeps string settings in a SQLite table of key/value rows, with the key as primary key.
 * getSetting, insertSetting and deleteSetting each open the database, run one statement and close
 * it again. onCreate builds the table on first open, and onUpgrade rebuilds it with the same
 * schema.
 */
package com.telmezo.ams.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Provides database access
 *
 */
public class AmsDbHelper extends SQLiteOpenHelper{

	public AmsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public AmsDbHelper(Context context) {
		// Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade the next time an existing
		// file is opened.
		super(context, AmsContentProvider.DATABASE_NAME, null, AmsContentProvider.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "
				+ AmsContentProvider.SETTINGS_TABLE_NAME
				+ " (config_key TEXT PRIMARY KEY,config_value text);");

	}

	/**
	 * Retrieve the setting identified by the parameter
	 */
	public String getSetting(String field) {
		String value = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(AmsContentProvider.SETTINGS_TABLE_NAME,
				new String[] { "config_value" }, "config_key = ? ",
				new String[] { field }, null, null, null);

		if (cursor != null) {

			// With no matching row, value stays null, so null comes back both for a missing key
			// and for a key stored with a null value.
			if (cursor.moveToFirst()) {
				value = cursor.getString(cursor.getColumnIndex("config_value"));
			}

			cursor.close();
			db.close();
		}

		return value;
	}

	public void insertSetting(String key, String value) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("config_key", key);
		values.put("config_value", value);
		// A key that is already present breaks the primary key, so the insert fails and the old
		// value stays; replacing a value takes deleteSetting first.
		db.insert(AmsContentProvider.SETTINGS_TABLE_NAME, "config_value", values);

		db.close();
	}

	public void deleteSetting(String key) {
		SQLiteDatabase db = getWritableDatabase();
		// Deleting a key that is not stored removes no rows and raises no error.
		db.delete(AmsContentProvider.SETTINGS_TABLE_NAME, "config_key = ? ", new String[] { key });
		db.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a step from version 5 or lower to 6 or higher rebuilds the table, and that discards
		// every stored setting. Other version pairs leave the table as it is.
		if (oldVersion <= 5 && newVersion >= 6) {
			db.execSQL("DROP TABLE IF EXISTS " + AmsContentProvider.SETTINGS_TABLE_NAME);
			db.execSQL("CREATE TABLE "
					+ AmsContentProvider.SETTINGS_TABLE_NAME
					+ " (config_key TEXT PRIMARY KEY,config_value text);");
		}
	}

}
