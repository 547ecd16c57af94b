/*
 * Static helpers for telling media types apart: they read a file's leading bytes as an array or
 * string and extract a lowercase extension from a name. The File variants open the stream
 * themselves and swallow failures, returning an empty array or string.
 */
package com.telmezo.ams.upnp.av.format;

import com.telmezo.ams.util.Debug;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Header contains header bytes used for media file type derivation.
 */
public class Header {
	/**
	 * Reads headerOffset + headerSize bytes, skips the first headerOffset and stores the rest at
	 * the front of an array of length headerOffset + headerSize, with unfilled slots left zero. A
	 * stream that ends early stops the loop quietly, and the finally block closes the stream.
	 */
	private static final byte[] getID(InputStream inputStream, int headerOffset, int headerSize)
	{
		DataInputStream dataIn = null;
		byte []header = new byte[headerOffset + headerSize];
		try
		{
			dataIn = new DataInputStream(inputStream);
			for (int n = 0; n < headerOffset + headerSize; n++)
			{
				byte b = dataIn.readByte();
				if (n >= headerOffset)
				{
					header[n - headerOffset] = b;
				}
			}
			dataIn.close();
		}
		catch (EOFException e)
		{
		}
		catch (Exception e)
		{
			Debug.warning(e);
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (Exception e)
			{
			}
		}
		return header;
	}

	private static final byte[] getID(InputStream inputStream, int headerSize)
	{
		return getID(inputStream, 0, headerSize);
	}

	private static final String getIDString(InputStream inputStream, int headerOffset, int headerSize)
	{
		// Decodes with the platform default charset, so any zero padding becomes part of the
		// string.
		byte[] header = getID(inputStream, headerOffset, headerSize);
		return new String(header);
	}

	public static final byte[] getID(File file, int headerSize)
	{
		byte[] header;
		try
		{
			header = getID(new FileInputStream(file), headerSize);
		}
		catch (Exception e)
		{
			Debug.warning(e);
			// An empty array signals failure, so callers must check the length before indexing, as
			// JPEGFormat does.
			header = new byte[0];
		}
		return header;
	}

	public static final String getIDString(File file, int headerOffset, int headerSize)
	{
		String header;
		try
		{
			header = getIDString(new FileInputStream(file), headerOffset, headerSize);
		}
		catch (Exception e)
		{
			Debug.warning(e);
			header = "";
		}
		return header;
	}

	public static final String getIDString(File file, int headerSize)
	{
		return getIDString(file, 0, headerSize);
	}

	public static final String getSuffix(File file)
	{
		String fname = file.getName();
		return getSuffix(fname);
	}

	/**
	 * Cuts at the first ? and then takes the text after the last dot, lowercased: clip.MP4?t=5
	 * gives mp4, and a name with no dot gives an empty string.
	 */
	public static final String getSuffix(String fname)
	{
		if(fname.indexOf("?") != -1) {
			fname = fname.substring(0, fname.indexOf("?"));
		}
		int idx = fname.lastIndexOf(".");
		if (idx < 0)
		{
			return "";
		}
        String ext = fname.substring(idx + 1, fname.length());
		return ext != null ? ext.toLowerCase() : null;
	}
}
