/*
 * Describes MP4-family video for the server: it accepts files by suffix, and an instance bound to
 * one file supplies the MIME type, UPnP video class, title, empty creator and DLNA
 * content-features string used to publish it.
 */
package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;

import java.io.File;

public class MPEGVideoFormat extends Format implements FormatObject
{
    private final static String[] mimeTypes = new String[] { "video/mpeg4", "video/mp4" };

    /**
     * Returns the shared static array itself, so callers must not change its elements;
     * supportedFileExtensions below builds a new array on each call instead.
     */
    public String[] supportedMimeTypes()
    {
        return MPEGVideoFormat.mimeTypes;
    }

    private File mpegFile;

    public MPEGVideoFormat()
    {
    }

    public MPEGVideoFormat(File file)
    {
        // Null on an instance made with the no-argument constructor, so getTitle works only on one
        // made by createObject or this constructor.
        mpegFile = file;
    }

    public boolean supports(File file, String mediaClass)
    {
        if (mediaClass == getMediaClass())
        {
            String ext = Header.getSuffix(file);
            // Worked cases: suffix mp4 or m4v passes; mp3, mpg and mpeg are turned away explicitly
            // even though each starts with mp; a null suffix gives false.
            return ext != null && !ext.startsWith("mp3") && !ext.equals("mpg") && !ext.equals("mpeg")
                            && (ext.startsWith("mp") || ext.startsWith("m4"));
        }
        return false;
    }

    public FormatObject createObject(File file)
    {
        return new MPEGVideoFormat(file);
    }

    public String getMimeType()
    {
        return "video/mp4";
    }

    public String getMediaClass()
    {
        return "object.item.videoItem";
    }

    public String getTitle()
    {
        String fname = mpegFile.getName();
        int idx = fname.lastIndexOf(".");
        // Strips only the last extension: movie.part1.mp4 gives movie.part1, and a name with no
        // dot gives an empty title.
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
            result = "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;" + "DLNA.ORG_OP=01;" + "DLNA.ORG_CI=0;"
                            + "DLNA.ORG_FLAGS=01700000000000000000000000000000";
        }

        return result;
    }

    @Override
    public String[] supportedFileExtensions()
    {
        return new String[] { "mp4", "m4v" };
    }
}
