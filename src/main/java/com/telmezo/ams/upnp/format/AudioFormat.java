package com.telmezo.ams.upnp.format;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.util.Duration;

import org.cybergarage.xml.Attribute;

import java.io.File;
import java.util.Vector;

/**
 * Abstract definition class for all Audio formats, designed
 * to be extended and not to be instantiated.
 *
 */
public abstract class AudioFormat extends Format {

    protected File audioFile; 

    public AudioFormat() {
	super();
    }

    public AudioFormat(File file) {
	super();
	audioFile = file;
    }

    public String getMediaClass() {
	return "object.item.audioItem.musicTrack"; 
    }

    /**
     * Size of the file, and its duration from the media store (one second when the
     * store has no row for the file's path).
     */
    public Vector<Attribute> getAttributes() {
	Vector<Attribute> attrList = new Vector<Attribute>();
	attrList.add(new Attribute("size", Long.toString(audioFile.length())));
	Attribute duration = new Attribute("duration", "0:00:01.000");
	attrList.add(duration);
	try {
	    ContentResolver cr = AmsApplication.getApplication().getContentResolver();
	    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	    String[] projection = new String[] { MediaStore.Audio.AudioColumns.DURATION };
	    Cursor c = cr.query(uri, projection, MediaStore.Audio.Media.DATA + " = ? ",
		    new String[] { audioFile.getAbsolutePath() }, null);
	    if (c != null) {
		if (c.moveToFirst()) {
		    long durationMillis = c.getLong(0);
		    duration.setValue(Duration.format((int) (durationMillis / 1000)));
		}
		c.close();
	    }
	} catch (Throwable e) {
	    // the default duration is kept
	}
	return attrList;
    }
}
