/*
 * Constants for the settings database: its file name, the schema version given to
 * SQLiteOpenHelper, the settings table name, and an enum of setting keys.
 */
package com.telmezo.ams.content;

public class AmsContentProvider {


	public static final int DATABASE_VERSION = 7;
	public static final String DATABASE_NAME = "imediashare.db";

	/**
	 * Keys of the stored settings
	 */
	public static enum Settings {
		PICASA_USER,
		PICASA_PASS,
		FLICKR_TOKEN,
		FLICKR_NSID,
		MC_USER,
		MC_PASS,
		TIMES_RUN,
		RATEIT_DIALOG_LAST_SHOW,
		ART4HD_USER,
		ART4HD_PASS,
		ART4HD_TOKEN,
	};

	public static final String SETTINGS_TABLE_NAME = "t_settings";


}
