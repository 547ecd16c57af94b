/*
 * Describes WMV video: it lists one MIME type and the wmv extension, and an instance bound to one
 * file supplies its title, empty creator, UPnP video class and DLNA content-features string.
 */
package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;

import java.io.File;

public class WindowsVideoFormat extends Format implements FormatObject
{
    private final static String[] iMimeTypes = new String[] { "video/x-ms-wmv" };

    private final static String[] iExtensions = new String[] { "wmv" };

    public String[] supportedMimeTypes()
    {
        return iMimeTypes;
    }

    public String[] supportedFileExtensions()
    {
        return iExtensions;
    }

    /**
     * Null on an instance made with the no-argument constructor, so getTitle must only be called
     * on one made by createObject or the File constructor.
     */
    private File wmvFile;

    public WindowsVideoFormat()
    {
    }

    public WindowsVideoFormat(File file)
    {
        wmvFile = file;
    }

    public FormatObject createObject(File file)
    {
        return new WindowsVideoFormat(file);
    }

    public String getMimeType()
    {
        return "video/x-ms-wmv";
    }

    public String getMediaClass()
    {
        return "object.item.videoItem";
    }

    public String getTitle()
    {
        String fname = wmvFile.getName();
        int idx = fname.lastIndexOf(".");
        // Example: trip.day1.wmv gives trip.day1; a file name with no dot gives an empty string.
        return idx < 0 ? "" : fname.substring(0, idx);
    }

    public String getCreator()
    {
        return "";
    }

    public String getDlnaContentFeatures(Device device)
    {
        String result;
        // Only a manufacturer containing xenon, in any letter case, gets the wildcard; all other
        // devices and a null device get the full profile.
        if (device != null && device.getManufacturer().toLowerCase().indexOf("xenon") != -1)
        {
            result = "*";
        }
        else
        {
            result = "DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=11;" + "DLNA.ORG_FLAGS=01700000000000000000000000000000";
        }

        return result;
    }
}
