/*
 * Describes PNG images, accepting a file by an identifier read through Header rather than by its
 * name, and supplying the MIME type and DLNA content-features string for the file handed to the
 * ImageIOFormat constructor.
 */
package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;

import java.io.File;

public class PNGFormat extends ImageIOFormat implements FormatObject
{
    private final static String[] iMimeTypes = new String[] { "image/png" };

    public String[] supportedMimeTypes()
    {
        return iMimeTypes;
    }

    public PNGFormat()
    {
    }

    public PNGFormat(File file)
    {
        super(file);
    }

    public boolean supports(File file, String mediaClass)
    {
        // Both tests must hold; the identifier fetched with arguments 1 and 3 need only begin with
        // PNG.
        return mediaClass == getMediaClass() && Header.getIDString(file, 1, 3).startsWith("PNG");
    }

    public FormatObject createObject(File file)
    {
        return new PNGFormat(file);
    }

    @Override
    public String getMimeType()
    {
        return "image/png";
    }

    public String getDlnaContentFeatures(Device device)
    {
        String result;
        // A manufacturer name containing xenon in any letter case gets the wildcard, while a null
        // device falls through to the full profile string.
        if (device != null && device.getManufacturer().toLowerCase().indexOf("xenon") != -1)
        {
            result = "*";
        }
        else
        {
            result = "DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0;"
                            + "DLNA.ORG_FLAGS=00d00000000000000000000000000000";
        }

        return result;
    }

    @Override
    public String[] supportedFileExtensions()
    {
        return new String[] { "png" };
    }
}
