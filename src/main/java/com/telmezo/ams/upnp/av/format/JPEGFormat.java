/*
 * Covers both the JPEG image format entry and the per-file object. supports checks the first two
 * bytes instead of the extension, TelmezoFile instances pass unchecked, and the DLNA features vary
 * by user agent.
 */
package com.telmezo.ams.upnp.av.format;

import com.telmezo.ams.http.HTTPPacket;
import com.telmezo.ams.upnp.av.server.object.item.TelmezoFile;

import java.io.File;

public class JPEGFormat extends ImageIOFormat implements FormatObject {

	private static final String[] mimeTypes = {"image/jpeg", "image/jpg", "image/jpe"};

	@Override
	public String[] supportedMimeTypes()
	{
		return mimeTypes;
	}

	@Override
	public String[] supportedFileExtensions()
	{
		return new String[] {"jpg", "jpeg"};
	}

	public JPEGFormat()
	{
		super();
	}

	public JPEGFormat(File file)
	{
		super(file);
	}

	/*
	 * This is more reliable than simply checking the extension
	 */
	@Override
	public boolean supports(File file, String mediaClass)
	{
		// TelmezoFile instances are accepted without reading any bytes.
		if (file instanceof TelmezoFile)
		{
			return true;
		}
		// An unopenable file gives an empty array, which the length check turns into false; a
		// one-byte file is zero-padded and fails the comparison.
		byte[] header = Header.getID(file, 2);
		if (header.length < 2)
		{
			return false;
		}
		// Masking turns each signed byte into 0 to 255; without it a byte of 0xff reads as -1 and
		// never equals 0xff.
		int h0 = header[0] & 0xff;
		int h1 = header[1] & 0xff;
		if (h0 == 0xff && h1 == 0xd8)
		{
			return true;
		}
		return false;
	}

	@Override
	public FormatObject createObject(File file)
	{
		FormatObject jpeg = new JPEGFormat(file);
		return jpeg;
	}

	public String getMimeType()
	{
		return "image/jpeg";
	}

	public String getDlnaContentFeatures(HTTPPacket request)
	{
		// A null request becomes an empty packet; xbox or xenon agents get *, and others get the
		// JPEG profile string.
		if (request == null) request = new HTTPPacket();
		String userAgent = request.getUserAgent().toLowerCase();
		if (userAgent.indexOf("xbox") == -1 && userAgent.indexOf("xenon") == -1)
		{
			return "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;" +
					"DLNA.ORG_FLAGS=00d00000000000000000000000000000";
		}
		else
		{
			return "*";
		}
	}
}
