package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;

import org.cybergarage.xml.Attribute;

import java.io.File;
import java.util.Vector;

/**
 * This is the class definition for the Audio Video Interleave format (AVI).
 *
 */
public class AVIFormat extends Format implements FormatObject {

    private static final String[] mimeTypes = { "video/avi" };
    private static final String[] iExtensions = { "avi", "xvid", "divx" };

    public String[] supportedMimeTypes() { return mimeTypes; }
    public String[] supportedFileExtensions() { return iExtensions; }

    private File iAviFile;

    public AVIFormat() {
	super();
    }
    public AVIFormat(File file) {
	super();
	iAviFile = file;
    }

    @Override
    public FormatObject createObject(File file) {
	return new AVIFormat(file);
    }
	public String getMimeType() { return "video/avi"; }
    
    public String getMediaClass() { return "object.item.videoItem"; }

    public String getTitle() {
		String fname = iAviFile.getName();
		int idx = fname.lastIndexOf(".");
		return idx < 0 ? "" : fname.substring(0, idx);
    }
    
    /**
     * This should return name of the person involved with this resource
     * as required by UPnP specification.
     * @return String any string
     * TODO: find some way to get this information, if even possible
     */
    public String getCreator() {
	return "";
    }

    // Size of the file in bytes.
    public Vector<Attribute> getAttributes() {
	Vector<Attribute> attrList = new Vector<Attribute>();
	attrList.add(new Attribute("size", Long.toString(iAviFile.length())));
	return attrList;
    }

    /* (non-Javadoc)
     * @see com.telmezo.ams.upnp.format.Format#getDlnaContentFeatures(com.telmezo.ams.upnp.Device)
     */
    public String getDlnaContentFeatures(Device device) {
	String result = null;
	//Check if Video is playing on Xenon
	if (device != null && device.getManufacturer().toLowerCase().indexOf("xenon") != -1) {
		result = "*";
	} else {
		result = "DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";		
	}
	return result;
    }
}
