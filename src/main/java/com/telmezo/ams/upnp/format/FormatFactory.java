package com.telmezo.ams.upnp.format;

import com.telmezo.ams.util.LogWrapper;

/**
 * Creates the supported Format objects by class name and registers
 * them with the FormatList, where they can be looked up by mime type.
 *
 */
public class FormatFactory {
	
	private final static String TAG = "FormatFactory";
	private final static String AMS_FORMATS_PACKAGE = "com.telmezo.ams.upnp.format";	
	
	private static String[] iSupportedFormats = {
		"JPEGFormat",
		"PNGFormat",
		"GIFFormat",
		"MP3Format",
		"MPEGAudioFormat",
		"WindowsAudioFormat",
		"MPEGVideoFormat",
		"MPEG2VideoFormat",
		"AVIFormat",
		"ThreeGPPFormat",
		"QuicktimeFormat",
		"WindowsVideoFormat"
	};	
	
	private static FormatList iFormatList = new FormatList();
	
	public static void init() {
		for (String format : iSupportedFormats) {
			Format formatInstance = FormatFactory.createFormat(format);
			if (formatInstance != null) {
				iFormatList.add(formatInstance);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Format createFormat(String formatClassName) {
		Format format = null;
		try {
			Class classDefinition = Class.forName(AMS_FORMATS_PACKAGE + "." + formatClassName);
			format = (Format) classDefinition.newInstance();
		} catch (InstantiationException e) {			
			LogWrapper.d(TAG, e.toString());
		} catch (IllegalAccessException e) {
			LogWrapper.d(TAG, e.toString());
		} catch (ClassNotFoundException e) {
			LogWrapper.d(TAG, "Format class def not found for name: " + formatClassName);
		}	
		return format;
	}
	
	/**
	 * Find the registered format supporting the specified mime type.
	 * 
	 * @param mimeType Mime type to find the format for.
	 * @return Format instance if such exists, otherwise null.
	 */
	public static Format getFormat(String mimeType) {		
		return iFormatList.getFormat(mimeType);
	}	
	
}
