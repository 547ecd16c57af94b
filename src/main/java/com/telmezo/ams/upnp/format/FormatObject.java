package com.telmezo.ams.upnp.format;

import org.cybergarage.xml.Attribute;

import java.util.Vector;

/**
 * Interface to be implemented by the adaptors supporting derived
 * for Image, Video and Audio formats.
 *
 */
public interface FormatObject {
    String getTitle();
    String getCreator();

    // DIDL res attributes of the object (size, duration...); none unless the format knows them.
    default Vector<Attribute> getAttributes() {
	return new Vector<Attribute>();
    }
}
