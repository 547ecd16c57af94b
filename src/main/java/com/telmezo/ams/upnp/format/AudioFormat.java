package com.telmezo.ams.upnp.format;

import java.io.File;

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
}
