package com.telmezo.ams.upnp.av.server.object.item;

import com.telmezo.ams.upnp.av.server.object.ContentNode;
import com.telmezo.ams.upnp.av.server.object.ContentProperty;

import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.Node;

import java.io.InputStream;
import java.util.Vector;

/**
 * A DIDL-Lite item: a playable object whose res properties name where its content is.
 */
public abstract class ItemNode extends ContentNode {

	public static final String NAME = "item";
	public static final String RES = "res";
	public static final String PROTOCOL_INFO = "protocolInfo";

	public ItemNode() {
		super(NAME);
		setUPnPClass("object.item");
	}

	public static boolean isItemNode(Node node) {
		return node != null && NAME.equals(node.getName());
	}

	@Override
	public boolean isContainerNode() {
		return false;
	}

	/**
	 * Length of the content in bytes, 0 or less if unknown.
	 */
	public abstract long getContentLength();

	/**
	 * A new stream of the content, or null if it cannot be read here.
	 */
	public abstract InputStream getContentInputStream();

	public abstract String getMimeType();

	/**
	 * The URL of the first res, or null.
	 */
	public String getResource() {
		return getPropertyValue(RES);
	}

	/**
	 * Replaces all res properties by one with that URL, protocolInfo and further attributes.
	 */
	public void setResource(String url, String protocolInfo, Vector<Attribute> attributes) {
		removeProperties(RES);
		ContentProperty res = new ContentProperty(RES, url);
		res.addAttribute(PROTOCOL_INFO, protocolInfo);
		if (attributes != null) {
			for (Attribute attribute : attributes) {
				res.addAttribute(attribute.getName(), attribute.getValue());
			}
		}
		addProperty(res);
	}
}
