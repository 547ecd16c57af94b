/*
 * Covers both the GIF image format entry and the per-file object. It overrides supports to accept
 * a file by its first three bytes, and its DLNA features depend on the request's user agent.
 */
package com.telmezo.ams.upnp.av.format;

import com.telmezo.ams.http.HTTPPacket;

import java.io.File;

public class GIFFormat extends ImageIOFormat implements FormatObject {
	
	private static final String[] mimeTypes = {"image/gif"};

	@Override
	public String[] supportedMimeTypes()
	{
		return mimeTypes;
	}

	@Override
	public String[] supportedFileExtensions()
	{
		return new String[] {"gif"};
	}

	public GIFFormat()
	{
		super();
	}

	public GIFFormat(File file)
	{
		super(file);
	}
	
	/**
	 * Checks the file content rather than its extension
	 */
	@Override
	public boolean supports(File file, String mediaClass)
	{
		// An unreadable file yields an empty string, and a file shorter than three bytes yields
		// zero padding, so both fail the check; mediaClass is not consulted.
		String header = Header.getIDString(file, 3);
		if (!header.startsWith("GIF"))
		{
			return false;
		}
		return true;
	}
	
	@Override
	public FormatObject createObject(File file)
	{
		FormatObject gif = new GIFFormat(file);
		return gif;
	}

	public String getMimeType()
	{
		return "image/gif";
	}

	/**
	 * A null request becomes an empty packet; xbox or xenon agents get *, and others get the GIF
	 * profile string.
	 */
	public String getDlnaContentFeatures(HTTPPacket request)
	{
		if (request == null) request = new HTTPPacket();
		String userAgent = request.getUserAgent().toLowerCase();
		if (userAgent.indexOf("xbox") == -1 && userAgent.indexOf("xenon") == -1)
		{
			return "DLNA.ORG_PN=GIF_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0;" +
					"DLNA.ORG_FLAGS=00d00000000000000000000000000000";
		}
		else
		{
			return "*";
		}
	}
}
