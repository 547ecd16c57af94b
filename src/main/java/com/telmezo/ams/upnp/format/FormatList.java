package com.telmezo.ams.upnp.format;

import java.io.File;
import java.util.Vector;

/**
 * Holds a list of all supported Formats, inherited from Vector.
 * It also contains methods for finding formats by mime type,
 * file and media class. 
 *
 */
public class FormatList extends Vector<Format> {

    private static final long serialVersionUID = 6188493913171537666L;

    /**
     * Get the Format based on the index in array.
     * @param n Index pointer to the Format in the array.
     * @return Format the format at position of index in vector.
     */
    public Format getFormat(int n)
    {
    	return (Format)get(n);
    }

    /**
     * Find the Format base on a given mime type.
     * @param aMimeType String mime type to search for.
     * @return Format the format supporting this mime type, null if none.
     */
    public Format getFormat(String aMimeType)
    {
		if (aMimeType != null) {
		    int count = size();
		    for (int n = 0; n < count; n++) {
		    	// Does format support mime type?
				Format format = getFormat(n);
				if (format.supports(aMimeType))
				    return format;
		    }
		    return null;
		}
		else
		    return null;
    }

    /**
     * Find the Format based on a given media class for a specific file.
     * @param file File to search on.
     * @param mediaClass String media class to search on.
     * @return Format the format supporting these formats, null if none.
     */
    public Format getFormat(File file, String mediaClass)
	{
		if (file != null) {
		    int nLists = size();
		    for (int n = 0; n < nLists; n++) {
				Format format = getFormat(n);
				// Does format support file?
				if (format.supports(file, mediaClass))
					return format;
		    }
		    return null;
		}
		else
		    return null;
	}

    /**
     * Find the Format based on the extension of a given file.
     * @param file File whose extension is searched on.
     * @return Format the format supporting these formats, null if none.
     */
    public Format getFormat(File file)
	{
    	String fileExtension = Header.getSuffix(file);
		for (Format format : this) {
		    String[] ext = format.supportedFileExtensions();
		    if (ext != null) {
				for (String e : ext) {
				    if (e.toLowerCase().equals(fileExtension.toLowerCase()))
				    	return format;
				}
		    }
		}
		return null;
	}
}
