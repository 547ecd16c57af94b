package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;

import java.io.File;

/**
 * This is the class definition for the Motion Pictures Expert Group
 * MPEG-4 Audio format (.m4a, .m4b, .m4p, .m4r, .mpeg4, .mp4, 
 * .3gpp, .g3p). The last two are really 3GPP which is part of
 * the MPEG-4 specification.
 *
 */
public class MPEGAudioFormat extends AudioFormat implements FormatObject {

    private static final String[] iMimeTypes = { 
	"audio/mp4", "audio/mpeg4", "audio/mpeg", 
	"audio/3gpp", "audio/g3p", "audio/3gp" };

    private static final String[] iExtensions = { 
	"m4a", "m4b", "m4p", "m4r",
	"mpeg4", "mp4", "3gpp", "g3p" };

    public String[] supportedMimeTypes() { return iMimeTypes; }
    public String[] supportedFileExtensions() { return iExtensions; }

    public MPEGAudioFormat() {
    	super();
    }

    public MPEGAudioFormat(File file) {
    	super(file);
    }

    @Override
    public FormatObject createObject(File file) {
    	return new MPEGAudioFormat(file);
    }

	public String getMimeType() { return "audio/mp4"; }
    
    public String getTitle() {
		String fname = audioFile.getName();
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

    /**
     * Get the DLNA content features of the MPEG Audio format.
     * 
     * @return The DLNA content features for MPEG Audio format.
     */
    public String getDlnaContentFeatures(Device device) {
    	String result = null;
    	//Check if Audio is playing on Xenon.
    	if (device != null && device.getManufacturer().toLowerCase().indexOf("xenon") != -1) {
    		result = "*";
    	} else {
			result = "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";    		    		
    	}
    	return result;
    }

}
