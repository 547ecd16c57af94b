package com.telmezo.ams.upnp.format;

import com.telmezo.ams.util.Debug;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Set of methods to handle headers of various types of files.
 *
 */
public class Header {

    /**
     * Get the header of a specific number of bytes.
     * 
     * @param is Input stream to read from.
     * @param headerOffset Offset in header to start from.
     * @param headerSize Number of bytes in header.
     * @return The header.
     */
    private static final byte[] getID(InputStream is, int headerOffset, int headerSize)
	{
		byte[] header = new byte[headerSize];
		try {
		    DataInputStream in = new DataInputStream(is);
		    for (int n=0; n<headerOffset + headerSize; n++) {
				byte data_byte = in.readByte();
				if (n >= headerOffset)
				    header[n - headerOffset] = data_byte;
		    }
		    in.close();
		} catch (EOFException e) {
		} catch (Exception e) {
		    Debug.warning(e);
		} finally {
		    try {
		        is.close();
		    } catch (Exception e) {
		    }
		}
		return header;
	}
    
    /**
     * Get the header of a specific number of bytes.
     * 
     * @param is Input stream to read from.
     * @param headerSize Number of bytes in header.
     * @return The header.
     */
    private static final byte[] getID(InputStream is, int headerSize)
	{
    	return getID(is, 0, headerSize);
	}

    /**
     * Get the header from inputstream as a string.
     * 
     * @param is The input stream to read from.
     * @param headerOffset Offset in header to start from.
     * @param headerSize The number of bytes in header.
     * @return Header as a string.
     */
    private static final String getIDString(InputStream is, int headerOffset, int headerSize) {
		return new String(getID(is, headerOffset, headerSize));
    }

    /**
     * Get header ID as byte array. If the file cannot be opened,
     * an empty array is returned.
     * 
     * @param file File to read from.
     * @param headerSize Number of bytes how large the header is.
     * @return Returns header ID of the file as byte array.
     */
    public static final byte[] getID(File file, int headerSize)
	{
		try {
		    return getID(new FileInputStream(file), headerSize);
		} catch (Exception e) {
		    Debug.warning(e);
		}
		return new byte[0];
	}

    /**
     * Read a header of number of bytes and return it as a String.
     * 
     * @param file File to read from.
     * @param headerOffset Offset from start of file to read from.
     * @param headerSize Number of bytes how large the header is.
     * @return Header ID of the file as string.
     */
    public static final String getIDString(File file, int headerOffset, int headerSize)
	{
		try {
		    return getIDString(new FileInputStream(file), headerOffset, headerSize);
		} catch (Exception e) {
		    Debug.warning(e);
		}
		return "";
	}

    /**
     * Read a header of number of bytes and return it as a String.
     * 
     * @param file File to read from.
     * @param headerSize Number of bytes how large the header is.
     * @return Header ID of the file as string.
     */
    public static final String getIDString(File file, int headerSize)
	{
    	return getIDString(file, 0, headerSize);
	}

    /**
     * Return the suffix part of the file name, ie. the part after the
     * dot, which can be used for such files as MP3, WMA, JPEG, TIF, BMP,
     * PDF, MOV, AVI, MPG, MXF or similar files.
     * 
     * @param file The file name as File object.
     * @return Lower-case suffix as string, empty if there is none.
     */
    public static final String getSuffix(File file)
	{
		String fname = file.getName();
		return getSuffix(fname);
	}

    /**
     * Return the suffix part of the file name, ie. the part after the
     * dot, which can be used for such files as MP3, WMA, JPEG, TIF, BMP,
     * PDF, MOV, AVI, MPG, MXF or similar files. Any query part starting
     * with '?' is ignored.
     * 
     * @param fname The file name.
     * @return Lower-case suffix as string, empty if there is none.
     */
    public static final String getSuffix(String fname)
    {
		if (fname.indexOf("?") != -1)
		    fname = fname.substring(0, fname.indexOf("?"));
		int idx = fname.lastIndexOf(".");
		if (idx < 0)
		    return "";
		else {
			String suffix = fname.substring(idx + 1, fname.length());
		    return suffix != null ? suffix.toLowerCase() : null;
		}
    }
}
