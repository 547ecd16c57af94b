package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;

import java.io.File;

/**
 * This is the class definition for the Motion Pictures Expert Group
 * MPEG-2 video format.
 *
 */
public class MPEG2VideoFormat extends Format implements FormatObject {

    private static final String[] mimeTypes = { 
	"video/mpeg", "video/mp2p", "video/mp2t", 
	"video/mpeg2" };

    public String[] supportedMimeTypes() { return mimeTypes; }

    private File mpegFile;

    public MPEG2VideoFormat() {
    	super();
    }

    public MPEG2VideoFormat(File file) {
    	super();
    	mpegFile = file;
    }

    /**
     * Find the suffix part of the file and determine if it is
     * of MPEG format.
     * 
     * @param file Video file.
     * @return True of file is a MPEG file.
     */
    @Override
    public boolean supports(File file, String mediaClass) {
    	boolean result = false;
		if (getMediaClass().equals(mediaClass)) {
			String ext = Header.getSuffix(file);
		    if (ext != null) {
		    	if (ext.equals("mpg") || ext.equals("mpeg"))
		    		result = true;
		    }
		}
		return result;
    }

    @Override
    public FormatObject createObject(File file) {
	return new MPEG2VideoFormat(file);
    }
	public String getMimeType() { return "video/mpeg"; }
	
    public String getMediaClass() { return "object.item.videoItem"; }
    
    public String getTitle() {
		String fname = mpegFile.getName();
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

    /* (non-Javadoc)
     * @see com.telmezo.ams.upnp.format.Format#getDlnaContentFeatures(com.telmezo.ams.upnp.Device)
     */
    public String getDlnaContentFeatures(Device device) {
		String result = null;
		//Check if Content is playing on Xenon.
		if (device != null && device.getManufacturer().toLowerCase().indexOf("xenon") != -1) {
			result = "*";
		} else {
			result = "DLNA.ORG_PN=MPEG_TS_SD_EU_ISO;DLNA.ORG_OP=00;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000";			
		}
		return result;
    }
    
	@Override
	public String[] supportedFileExtensions() {
		return new String[] {"mpg", "mpeg", "m3u8"};
		
	}    
}
