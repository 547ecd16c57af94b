package com.telmezo.ams.upnp.av.server;

import com.telmezo.ams.upnp.av.server.object.ContentNode;

import java.io.UnsupportedEncodingException;

/**
 * A page of the content tree for web browsers: the node named after the format's pattern in
 * the request path (e.g. /webaccess/25) with its children. The caller runs init, preFormat,
 * format (only if the node exists) and postFormat, then sends getData.
 */
public abstract class OutputFormat {

	protected String uri;
	protected ContentNode node;
	protected StringBuilder output = new StringBuilder();

	/**
	 * The path part that selects this format; what follows it is the node ID.
	 */
	public abstract String getPattern();

	public abstract String getContentType();

	public void init(String uri, ContentNode node) {
		this.uri = uri;
		this.node = node;
		output.setLength(0);
	}

	/**
	 * Writes the start of the page.
	 */
	public abstract void preFormat();

	/**
	 * Writes the node and its children.
	 */
	public abstract void format();

	/**
	 * Writes the end of the page.
	 */
	public abstract void postFormat();

	public byte[] getData() {
		try {
			return output.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return output.toString().getBytes();
		}
	}

	/**
	 * Path of the page of the node with that ID in this format.
	 */
	protected String getLink(String id) {
		return getPattern() + id;
	}
}
