package com.telmezo.ams.upnp.av.server.object;

import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.XML;

import java.util.Vector;

/**
 * One DIDL-Lite property of a content node, such as dc:title, upnp:class or res, with its
 * value and attributes (e.g. protocolInfo, size and duration of a res).
 */
public class ContentProperty {

	private String name;
	private String value;
	private Vector<Attribute> attributes = new Vector<Attribute>();

	public ContentProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void addAttribute(String name, String value) {
		attributes.add(new Attribute(name, value));
	}

	/**
	 * Replaces the value of the attribute of that name, or adds the attribute.
	 */
	public void setAttribute(String name, String value) {
		Attribute attribute = getAttribute(name);
		if (attribute != null) {
			attribute.setValue(value);
		} else {
			addAttribute(name, value);
		}
	}

	/**
	 * The first attribute of that name, or null.
	 */
	public Attribute getAttribute(String name) {
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	public Vector<Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * Appends the property as an XML element, e.g.
	 * {@code <res protocolInfo="http-get:*:image/jpeg:*" size="1024">http://...</res>}.
	 */
	public void appendXML(StringBuilder sb) {
		sb.append('<').append(name);
		for (Attribute attribute : attributes) {
			ContentNode.appendAttribute(sb, attribute.getName(), attribute.getValue());
		}
		sb.append('>');
		if (value != null) {
			sb.append(XML.escapeXMLChars(value));
		}
		sb.append("</").append(name).append('>');
	}
}
