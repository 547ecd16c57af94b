/*
 * Base for audio formats: getAttributes reports the file size and a duration. The duration comes
 * from Android's MediaStore, looked up by the file's absolute path, with a fixed one-second
 * fallback when no row matches or the lookup fails.
 */
package com.telmezo.ams.upnp.av.format;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.xml.Attribute;

import java.io.File;
import java.util.Vector;

/**
 * This is an abstract class, implemented by Audio format classes.
 */
public abstract class AudioFormat extends Format {

	protected File audioFile;

	public AudioFormat()
	{
	}

	public AudioFormat(File file)
	{
		audioFile = file;
	}

	@Override
	public String getMediaClass()
	{
		return "object.item.audioItem.musicTrack";
	}

	public Vector<Attribute> getAttributes()
	{
		Vector<Attribute> attrList = new Vector<Attribute>();

		// Size
		long fsize = audioFile.length();
		Attribute sizeStr = new Attribute("size", Long.toString(fsize));
		attrList.add(sizeStr);

		// Added first as a placeholder and updated in place below, so the list always carries a
		// duration entry.
		Attribute duration = new Attribute("duration", "0:00:01.000");
		attrList.add(duration);
		try
		{
			ContentResolver cr = AmsApplication.getApplication().getContentResolver();
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// Matches the MediaStore row whose DATA column equals the absolute path, passed as a
			// bound argument.
			String selection = MediaStore.Audio.Media.DATA + " = ? ";
			String[] projection = new String[] {
			    MediaStore.Audio.AudioColumns.DURATION
			};
			Cursor c = cr.query(
			    uri,
			    projection,
			    selection,
			    new String [] {audioFile.getAbsolutePath()},
			    null);
			if (c != null)
			{
				try
				{
					if(c.moveToFirst())
					{
						long durationMillis = c.getLong(c.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
						// The cast binds before the division, so the long is narrowed to int and
						// then divided: 215000 ms becomes 215 seconds for Duration.format.
						duration.setValue(Duration.format((int) durationMillis / 1000));
					}
				}
				finally
				{
					// Closed in finally so the cursor is released even if reading the column
					// throws.
					c.close();
				}
			}
		}
		catch(Throwable e)
		{
			// the default duration is kept
		}


		return attrList;
	}
}
