/*
 * Ordered list of Format entries searched front to back, so when two formats accept the same input
 * the earlier one wins.
 */
package com.telmezo.ams.upnp.av.format;

import java.io.File;
import java.util.Vector;

public class FormatList extends Vector<Format> {

	private static final long serialVersionUID = 6188493913171537666L;

	public Format getFormat(int n)
	{
		return get(n);
	}

	/**
	 * Returns the first format whose supports(String) accepts the MIME type, or null for a null
	 * type or no match.
	 */
	public Format getFormat(String type)
	{
		if (type == null)
		{
			return null;
		}
		
		int count = size();
		for (int n = 0; n < count; n++)
		{
			Format format = getFormat(n);
			if (format.supports(type))
			{
				return format;
			}
		}
		return null;
	}

	/**
	 * Uses each format's own supports(File, String), so GIFFormat and JPEGFormat check file
	 * content here instead of the extension.
	 */
	public Format getFormat(File file, String mediaClass)
	{
		if (file == null)
		{
			return null;
		}
		
		int nLists = size();
		for (int n = 0; n < nLists; n++)
		{
			Format format = getFormat(n);
			if (format.supports(file, mediaClass))
			{
				return format;
			}
		}
		return null;
	}
	
	/**
	 * Extension-only lookup that ignores media class and content checks, compared
	 * case-insensitively: PHOTO.JPG matches jpg. The file must be non-null, since getSuffix reads
	 * its name.
	 */
	public Format getFormat(File file)
	{
		String fileExtension = Header.getSuffix(file);
		for (Format format : this)
		{
			String[] ext = format.supportedFileExtensions();
			if (ext != null)
			{
				for (String e: ext)
				{
					if (e.toLowerCase().equals(fileExtension.toLowerCase()))
					{
						return format;
					}
				}
			}
		}
		return null;
	}
}
