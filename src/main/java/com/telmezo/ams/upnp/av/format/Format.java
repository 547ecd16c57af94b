/*
 * Abstract base for media formats. Subclasses supply MIME types, extensions and media class, and
 * the two supports methods match a MIME string, or a file plus media class, against them;
 * FormatList uses these checks to pick a format.
 */
package com.telmezo.ams.upnp.av.format;

import com.telmezo.ams.http.HTTPPacket;

import java.io.File;

public abstract class Format {

	public abstract FormatObject createObject(File file);
	public abstract String getMediaClass();
	public abstract String[] supportedFileExtensions();
	public abstract String[] supportedMimeTypes();
	public abstract String getDlnaContentFeatures(HTTPPacket request);
	public abstract String getMimeType();
	
	public static final String TAG = "Format";
	
	/**
	 * Exact, case-sensitive match; a null mimeType matches nothing because equals(null) is false.
	 */
	public boolean supports(String mimeType)
	{
		String[] supportedTypes = supportedMimeTypes();
		for(String type : supportedTypes)
		{
			if(type.equals(mimeType))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Extensions must be listed in lower case, since getSuffix lowercases the file's; a file with
	 * no dot yields an empty suffix, which matches no non-empty extension.
	 */
	public boolean supports(File file, String mediaClass)
	{
		String fileExtension = Header.getSuffix(file);
		String[] supportedExtensions = supportedFileExtensions();
		if (fileExtension != null &&
		    getMediaClass().equals(mediaClass) && supportedExtensions != null)
		{
			for (String ext: supportedExtensions)
			{
				if (fileExtension.equals(ext))
				{
					return true;
				}
			}
		}
		return false;
	}
}
