/*
 * Describes 3GPP video: it accepts files whose suffix begins with 3g, and an instance bound to one
 * file supplies its MIME type, UPnP video class, title, empty creator and DLNA content-features
 * string.
 */
package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;

import java.io.File;

public class ThreeGPPFormat extends Format implements FormatObject
{
    private final static String[] iMimeTypes = new String[] { "video/3gpp", "video/3gp", "video/g3p" };

    private final static String[] iExtensions = new String[] { "3g" };

    public String[] supportedMimeTypes()
    {
        return iMimeTypes;
    }

    public String[] supportedFileExtensions()
    {
        return iExtensions;
    }

    private File threeGppFile;

    public ThreeGPPFormat()
    {
    }

    public ThreeGPPFormat(File file)
    {
        // Left null by the no-argument constructor, so getTitle needs an instance made by
        // createObject.
        threeGppFile = file;
    }

    public FormatObject createObject(File file)
    {
        return new ThreeGPPFormat(file);
    }

    public String getMimeType()
    {
        return "video/3gpp";
    }

    public String getMediaClass()
    {
        return "object.item.videoItem";
    }

    public boolean supports(File file, String mediaClass)
    {
        // Only the suffix decides: 3gp and 3g2 both start with 3g and return true, while mp4
        // returns false; the media class argument is not consulted.
        return Header.getSuffix(file).startsWith("3g");
    }

    public String getTitle()
    {
        String fname = threeGppFile.getName();
        int idx = fname.lastIndexOf(".");
        // Cuts at the last dot: talk.3gp gives talk, and a name with no dot gives an empty title.
        return idx < 0 ? "" : fname.substring(0, idx);
    }

    public String getCreator()
    {
        return "";
    }

    public String getDlnaContentFeatures(Device device)
    {
        String result;
        if (device != null && device.getManufacturer().toLowerCase().indexOf("xenon") != -1)
        {
            result = "*";
        }
        else
        {
            // Unlike the other video formats shown, this string carries no DLNA.ORG_CI field and
            // uses the operation value 11.
            result = "DLNA.ORG_PN=AMR_3GPP;DLNA.ORG_OP=11;" + "DLNA.ORG_FLAGS=01700000000000000000000000000000";
        }

        return result;
    }
}
