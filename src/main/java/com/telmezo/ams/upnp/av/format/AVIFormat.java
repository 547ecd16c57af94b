/*
 * Describes AVI video. A no-argument instance serves as the format entry (MIME type, extensions,
 * media class, DLNA features). createObject returns a new instance bound to one file, and that
 * instance's getAttributes and getTitle read the file. Calling those two on an instance without a
 * file leaves them with a null iAviFile.
 */
package com.telmezo.ams.upnp.av.format;

import com.telmezo.ams.http.HTTPPacket;
import com.telmezo.ams.util.Debug;
import com.telmezo.ams.xml.Attribute;

import java.io.File;
import java.util.Vector;

public class AVIFormat extends Format implements FormatObject {

	private static final String[] mimeTypes = {"video/avi"};

	@Override
	public String[] supportedMimeTypes()
	{
		return mimeTypes;
	}

	private static final String[] iExtensions = {"avi", "xvid", "divx"};

	@Override
	public String[] supportedFileExtensions()
	{
		return iExtensions;
	}

	/**
	 * Null for instances made by the no-argument constructor; set only by the File constructor.
	 */
	private File iAviFile;

	public AVIFormat()
	{
	}

	public AVIFormat(File file)
	{
		iAviFile = file;
	}

	@Override
	public FormatObject createObject(File file)
	{
		FormatObject avi = new AVIFormat(file);
		return avi;
	}

	public String getMimeType()
	{
		return "video/avi";
	}

	@Override
	public String getMediaClass()
	{
		return "object.item.videoItem";
	}

	@Override
	public Vector<Attribute> getAttributes()
	{
		// A null file makes length() throw, which the catch below logs, so the list then comes
		// back empty instead of propagating.
		Vector<Attribute> attrList = new Vector<Attribute>();

		try
		{
			// Size
			long fsize = iAviFile.length();
			Attribute sizeStr = new Attribute("size", Long.toString(fsize));
			attrList.add(sizeStr);

		}
		catch (Exception e)
		{
			Debug.warning(e);
		}
		return attrList;
	}

	@Override
	public String getTitle()
	{
		// The title is the name up to the last dot: movie.part1.avi gives movie.part1, and a name
		// with no dot gives an empty title.
		String fname = iAviFile.getName();
		int idx = fname.lastIndexOf(".");
		if (idx < 0)
		{
			return "";
		}
		else
		{
			return fname.substring(0, idx);
		}
	}

	@Override
	public String getCreator()
	{
		return "";
	}

	/**
	 * A null request is replaced by an empty packet before its user agent is read. Agents
	 * containing xbox or xenon, compared in lower case, get the wildcard *, and all others get the
	 * fixed DLNA profile string.
	 */
	public String getDlnaContentFeatures(HTTPPacket request)
	{
		if (request == null) request = new HTTPPacket();
		String userAgent = request.getUserAgent().toLowerCase();
		if (userAgent.indexOf("xbox") == -1 && userAgent.indexOf("xenon") == -1)
		{
			return "DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
		}
		else
		{
			return "*";
		}
	}
}
