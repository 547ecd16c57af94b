package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.upnp.av.server.object.item.TelmezoFile;

import java.io.File;

/**
 * Class definition for the Joint Photographic Experts Group (.jpg, .jpeg).
 *
 */
public class JPEGFormat extends ImageIOFormat implements FormatObject {

    private static final String[] mimeTypes = 
	{ "image/jpeg", "image/jpg", "image/jpe" };
    public String[] supportedMimeTypes() { return mimeTypes; }

    public JPEGFormat() {
    	super();
    }
    
    public JPEGFormat(File file) {
    	super(file);
    }

    /**
     * Determine if the image file is of JPEG format.
     * 
     * @param imageFile Image file.
     * @return True of file is JPEG format.
     */
    @Override
    public boolean supports(File imageFile, String mediaClass)
    {
		boolean result = false;
		// A TelmezoFile stands for content that is not a local file; it is accepted unread when its media class is image.
		if (imageFile instanceof TelmezoFile)
			return mediaClass != null && mediaClass.toLowerCase().indexOf("image") != -1;
		byte[] headerID = Header.getID(imageFile, 2);
		if (headerID.length >= 2) {
		    int byte1 = headerID[0] & 0xFF;
		    int byte2 = headerID[1] & 0xFF;
		    if (byte1 == 0xFF && byte2 == 0xD8)
		    	result = true;
		}
		return result;
    }

    @Override
    public FormatObject createObject(File file) {
    	return new JPEGFormat(file);
    }
    
	public String getMimeType() { 
		return "image/jpeg"; 
	}
    
	/**
     * Get the DLNA content features of the JPEG format.
     * 
     * @return The DLNA content features for JPEG format.
     */
    public String getDlnaContentFeatures(Device device) {
    	String result = null;
    	//Check if Image is playing on Xenon.
    	if (device != null && device.getManufacturer().toLowerCase().indexOf("xenon") != -1) {
    		result = "*";
    	} else {
			result = "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000";    		
    	}
    	return result;
    }

	@Override
	public String[] supportedFileExtensions() {
		return new String[] {"jpg", "jpeg"};
	}
}
