package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;

import org.cybergarage.http.HTTPPacket;

import java.io.File;

/**
 * Base abstract class with information how to handle various
 * mime types and file extensions.
 * This class also allows extending of the class with whatever
 * information is relevant.
 *
 */
public abstract class Format {
    public static final String TAG = "Format";

    // Supported mime types of the format (IANA MIME media type).
    public abstract String[] supportedMimeTypes();

    // Supported file extensions.
    public abstract String[] supportedFileExtensions();

    // Create an object (Image, Video or Audio) of specific format from the file.
    public abstract FormatObject createObject(File file);

    // Mime type (IANA MIME media type) of the format.
    public abstract String getMimeType();

    // UPnP media class for the format.
    public abstract String getMediaClass();

    // DLNA content features of the format for the device.
    public abstract String getDlnaContentFeatures(Device device);

    // DLNA content features of the format for the client that sent the request: Xbox clients
    // (user agent containing "xbox" or "xenon") get "*", all others the format's own features.
    public String getDlnaContentFeatures(HTTPPacket request) {
		String userAgent = request == null ? null : request.getHeaderValue("User-Agent");
		if (userAgent != null) {
		    userAgent = userAgent.toLowerCase();
		    if (userAgent.indexOf("xbox") != -1 || userAgent.indexOf("xenon") != -1)
		    	return "*";
		}
		return getDlnaContentFeatures((Device) null);
    }

    // Does the Format support media for the specified mime type?
    public boolean supports(String aMimeType) {
		for (String mimeType : supportedMimeTypes()) {
		    if (mimeType.equals(aMimeType))
		    	return true;
		}
		return false;
    }

    // Does the Format support file?
    public boolean supports(File file, String mediaClass)
    {
    	String fileExtension = Header.getSuffix(file);
    	String[] supportedExtensions = supportedFileExtensions();
		if (fileExtension != null && getMediaClass().equals(mediaClass) && supportedExtensions != null) {
		    for (String ext : supportedExtensions) {
				if (fileExtension.equals(ext))
				    return true;
		    }
		}
		return false;
    }

}
