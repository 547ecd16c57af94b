package com.telmezo.ams.upnp.format;

/**
 * Interface to be implemented by the adaptors supporting derived
 * for Image, Video and Audio formats.
 *
 */
public interface FormatObject {
    String getTitle();
    String getCreator();
}
