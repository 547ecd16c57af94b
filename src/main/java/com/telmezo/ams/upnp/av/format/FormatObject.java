package com.telmezo.ams.upnp.av.format;

import com.telmezo.ams.xml.Attribute;

import java.util.Vector;

/**
 * This class represents all derived file format classes to be presented to the control point.
 */
public interface FormatObject {
	/**
	 * The attribute list may be empty when a value cannot be computed.
	 */
	Vector<Attribute> getAttributes();
	String getTitle();
	String getCreator();
}
