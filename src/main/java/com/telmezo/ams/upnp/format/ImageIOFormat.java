package com.telmezo.ams.upnp.format;

import java.io.File;

/**
 * Abstract definition class for all Image format that doesn't 
 * require its own class for reading header etc, such as JPEG, GIF, 
 * TIF, PNG and BMP. This class is designed to be extended and
 * it is not possible to be instantiated.
 *
 */
abstract public class ImageIOFormat extends Format {

    private File imgFile;

    public ImageIOFormat() {
	super();
	imgFile = null;
    }

    public ImageIOFormat(File file) {
	super();
	imgFile = file;
    }

    public String getMediaClass() {
	return "object.item.imageItem.photo";
    }

    public String getTitle() {
		String fname = imgFile.getName();
		int idx = fname.lastIndexOf(".");
		return idx < 0 ? "" : fname.substring(0, idx);
    }

    public String getCreator() {
	return "";
    }

    public void print() {
    }
}
