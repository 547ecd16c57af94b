package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;

import java.io.File;

/**
 * This class definition for the Graphics Interchange Format (GIF)
 * 87a and 89a.
 *
 */
public class GIFFormat extends ImageIOFormat implements FormatObject {

    private static final String[] mimeTypes = { "image/gif" };
    public String[] supportedMimeTypes() { return mimeTypes; }

    public GIFFormat() {
	super();
    }

    public GIFFormat(File file) {
	super(file);
    }

    /**
     * Determine if the image file is of GIF87a or GIF89a format.
     * 
     * @param imageFile Image file.
     * @return True of file is GIF87a or GIF89a format.
     */
    @Override
    public boolean supports(File imageFile, String mediaClass) {
    	return Header.getIDString(imageFile, 3).startsWith("GIF");
    }

    @Override
    public FormatObject createObject(File file) {
	return new GIFFormat(file);
    }
	public String getMimeType() { return "image/gif"; }
    
    /**
     * Get the DLNA content features of the GIF format.
     * 
     * @return The DLNA content features for GIF format.
     */
    public String getDlnaContentFeatures(Device device) {
    	String result = null;
    	//Check if Image is playing on Xenon.
    	if (device != null && device.getManufacturer().toLowerCase().indexOf("xenon") != -1) {
    		result = "*";
    	} else {
			result = "DLNA.ORG_PN=GIF_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00d00000000000000000000000000000";    		
    	}
    	return result;
    }
    
	@Override
	public String[] supportedFileExtensions() {
		return new String[] {"gif"};
	}    
}
