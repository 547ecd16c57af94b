/*
 * Renders one content node as an HTML page. preFormat writes the head with the node's title, or
 * "Not found" when init got no node. format writes a heading, a parent link and a list. postFormat
 * closes the page. Every title and URL passes through escape, so a null becomes an empty string
 * and markup characters in titles are written as entities.
 */
package com.telmezo.ams.upnp.av.server;

import com.telmezo.ams.upnp.av.server.object.ContentNode;
import com.telmezo.ams.upnp.av.server.object.ContentProperty;
import com.telmezo.ams.upnp.av.server.object.item.ItemNode;

import org.cybergarage.xml.XML;

/**
 * The content tree as HTML pages under /webaccess/: a folder lists its subfolders as links to
 * their pages and its items as links to their content.
 */
public class HTMLOutputFormat extends OutputFormat {

	@Override
	public String getPattern() {
		return "/webaccess/";
	}

	@Override
	public String getContentType() {
		return "text/html; charset=utf-8";
	}

	@Override
	public void preFormat() {
		String title = node == null ? "Not found" : node.getTitle();
		output.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(escape(title)).append("</title></head><body>");
	}

	@Override
	public void format() {
		output.append("<h1>").append(escape(node.getTitle())).append("</h1>");
		// The ".." link is left out for the node with id "0" and when the parent id is null or
		// "-1"; a child of node 0 gets a link to /webaccess/0.
		if (!"0".equals(node.getID()) && node.getParentID() != null && !"-1".equals(node.getParentID())) {
			output.append("<p><a href=\"").append(escape(getLink(node.getParentID()))).append("\">..</a></p>");
		}
		output.append("<ul>");
		// An item's own page lists just that item. A container lists its items as links to their
		// content and its subfolders as links to their own pages.
		if (node instanceof ItemNode) {
			appendItem((ItemNode) node);
		} else {
			for (int i = 0; i < node.getNNodes(); i++) {
				ContentNode child = node.getContentNode(i);
				if (child instanceof ItemNode) {
					appendItem((ItemNode) child);
				} else {
					output.append("<li><a href=\"").append(escape(getLink(child.getID()))).append("\">")
							.append(escape(child.getTitle())).append("</a></li>");
				}
			}
		}
		output.append("</ul>");
	}

	private void appendItem(ItemNode item) {
		output.append("<li>");
		String thumbnail = getThumbnail(item);
		if (thumbnail != null) {
			output.append("<img src=\"").append(escape(thumbnail)).append("\" alt=\"\"> ");
		}
		String resource = item.getResource();
		if (resource != null) {
			output.append("<a href=\"").append(escape(resource)).append("\">").append(escape(item.getTitle())).append("</a>");
		} else {
			output.append(escape(item.getTitle()));
		}
		output.append("</li>");
	}

	/**
	 * The item's album art, else its JPEG thumbnail res.
	 */
	static String getThumbnail(ItemNode item) {
		// An empty albumArtURI counts as missing, so the res entries are tried next.
		String art = item.getPropertyValue("upnp:albumArtURI");
		if (art != null && art.length() > 0) {
			return art;
		}
		// Takes the first res whose protocolInfo contains JPEG_TN; a res without that attribute is
		// skipped, and null means no thumbnail at all.
		for (ContentProperty res : item.getProperties(ItemNode.RES)) {
			org.cybergarage.xml.Attribute info = res.getAttribute(ItemNode.PROTOCOL_INFO);
			if (info != null && info.getValue() != null && info.getValue().indexOf("JPEG_TN") != -1) {
				return res.getValue();
			}
		}
		return null;
	}

	@Override
	public void postFormat() {
		output.append("</body></html>");
	}

	private static String escape(String text) {
		return text == null ? "" : XML.escapeXMLChars(text);
	}
}
