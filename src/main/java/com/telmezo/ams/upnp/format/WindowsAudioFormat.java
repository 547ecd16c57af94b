/*
 * Describes WMA audio, listing its MIME type and wma extension and supplying, for one file, a
 * title, empty creator and DLNA content-features string, with the rest of the audio behaviour
 * coming from AudioFormat.
 */
package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;

import java.io.File;

public class WindowsAudioFormat extends AudioFormat implements FormatObject
{
    private final static String[] iMimeTypes = new String[] { "audio/x-ms-wma" };

    private final static String[] iExtensions = new String[] { "wma" };

    /**
     * Hands out the shared static array, so its elements must stay unchanged.
     */
    public String[] supportedMimeTypes()
    {
        return iMimeTypes;
    }

    public String[] supportedFileExtensions()
    {
        return iExtensions;
    }

    public WindowsAudioFormat()
    {
    }

    public WindowsAudioFormat(File file)
    {
        super(file);
    }

    public FormatObject createObject(File file)
    {
        return new WindowsAudioFormat(file);
    }

    public String getMimeType()
    {
        return "audio/x-ms-wma";
    }

    public String getTitle()
    {
        // Reads the inherited audioFile field rather than a field of this class, so the name comes
        // from whatever AudioFormat holds for this instance.
        String fname = audioFile.getName();
        int idx = fname.lastIndexOf(".");
        // Example: song.live.wma gives song.live, and a name with no dot gives an empty title.
        return idx < 0 ? "" : fname.substring(0, idx);
    }

    public String getCreator()
    {
        return "";
    }

    @Override
    public String getDlnaContentFeatures(Device device)
    {
        String result;
        // A manufacturer name containing xenon in any case gets the wildcard; a null device gets
        // the WMABASE profile string.
        if (device != null && device.getManufacturer().toLowerCase().indexOf("xenon") != -1)
        {
            result = "*";
        }
        else
        {
            result = "DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=11;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        }

        return result;
    }
}
