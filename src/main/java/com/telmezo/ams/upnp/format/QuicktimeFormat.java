/*
 * Describes QuickTime video: it lists one MIME type and the qt, mov and vid extensions, and an
 * instance bound to one file supplies its title, empty creator, UPnP video class and DLNA
 * content-features string.
 */
package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;

import java.io.File;

public class QuicktimeFormat extends Format implements FormatObject
{
    private final static String[] iMimeTypes = new String[] { "video/quicktime" };

    private final static String[] iExtensions = new String[] { "qt", "mov", "vid" };

    public String[] supportedMimeTypes()
    {
        return iMimeTypes;
    }

    public String[] supportedFileExtensions()
    {
        // Returns the shared static array itself, so any change a caller makes would be seen by
        // every later caller.
        return iExtensions;
    }

    private File quicktimeFile;

    public QuicktimeFormat()
    {
    }

    public QuicktimeFormat(File file)
    {
        // Stays null when the no-argument constructor is used, so getTitle must only be called on
        // an instance from createObject.
        quicktimeFile = file;
    }

    public FormatObject createObject(File file)
    {
        return new QuicktimeFormat(file);
    }

    public String getMimeType()
    {
        return "video/quicktime";
    }

    public String getMediaClass()
    {
        return "object.item.videoItem";
    }

    public String getTitle()
    {
        String fname = quicktimeFile.getName();
        int idx = fname.lastIndexOf(".");
        // Example: clip.2010.mov yields clip.2010; a file name without any dot yields an empty
        // string.
        return idx < 0 ? "" : fname.substring(0, idx);
    }

    public String getCreator()
    {
        return "";
    }

    public String getDlnaContentFeatures(Device device)
    {
        String result;
        // Only a manufacturer containing xenon, in any case, gets the wildcard; every other
        // device, and a null one, gets the full string.
        if (device != null && device.getManufacturer().toLowerCase().indexOf("xenon") != -1)
        {
            result = "*";
        }
        else
        {
            result = "DLNA.ORG_PN=QUICKTIME;DLNA.ORG_OP=01;DLNA.ORG_CI=0;"
                            + "DLNA.ORG_FLAGS=01700000000000000000000000000000";
        }

        return result;
    }
}
