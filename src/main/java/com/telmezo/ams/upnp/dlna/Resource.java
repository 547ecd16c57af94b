package com.telmezo.ams.upnp.dlna;

import com.telmezo.ams.upnp.av.server.object.ContentProperty;
import com.telmezo.ams.upnp.av.server.object.item.FormatNode;
import com.telmezo.ams.upnp.av.server.object.item.ItemNode;
import com.telmezo.ams.upnp.av.server.object.item.RemoteItemNode;
import com.telmezo.ams.upnp.device.Device;
import com.telmezo.ams.upnp.format.Format;
import com.telmezo.ams.util.Duration;

import org.cybergarage.http.HTTPPacket;

/**
 * The res properties of items and their DLNA protocolInfo
 * ("http-get:*:&lt;mime type&gt;:&lt;DLNA content features&gt;").
 */
public class Resource {

	public static final String THUMBNAIL_PROTOCOL_INFO = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00d00000000000000000000000000000";

	/**
	 * The DLNA content features of the node's format for the renderer that will play it, or
	 * else for the client that sent the request; "*" when the node has no format.
	 */
	public static String getDlnaContentFeatures(FormatNode node, Device renderer, HTTPPacket request) {
		Format format = node.getFormat();
		if (format == null) {
			return "*";
		}
		if (renderer != null) {
			String manufacturer = renderer.getManufacture();
			if (renderer.isXbox() || (manufacturer != null && manufacturer.toLowerCase().indexOf("xenon") != -1)) {
				return "*";
			}
			return format.getDlnaContentFeatures((com.telmezo.ams.upnp.Device) null);
		}
		return format.getDlnaContentFeatures(request);
	}

	/**
	 * Puts the DLNA content features for the renderer (or for the client of the request) into
	 * the protocolInfo of the node's res properties of its own mime type; thumbnails are left
	 * as they are.
	 */
	public static void updateProtocolInfo(ItemNode node, Device renderer, HTTPPacket request) {
		if (!(node instanceof FormatNode)) {
			return;
		}
		FormatNode formatNode = (FormatNode) node;
		String mimeType = formatNode.getMimeType();
		String protocolInfo = "http-get:*:" + mimeType + ":" + getDlnaContentFeatures(formatNode, renderer, request);
		for (ContentProperty res : node.getProperties(ItemNode.RES)) {
			org.cybergarage.xml.Attribute info = res.getAttribute(ItemNode.PROTOCOL_INFO);
			if (info == null) {
				res.addAttribute(ItemNode.PROTOCOL_INFO, protocolInfo);
			} else if (info.getValue() != null && info.getValue().startsWith("http-get:*:" + mimeType + ":")
					&& info.getValue().indexOf("DLNA.ORG_PN=JPEG_TN") == -1) {
				info.setValue(protocolInfo);
			}
		}
	}

	/**
	 * Sets the res properties of a remote item: its URL (with size and duration when known)
	 * and, if it has one, its thumbnail, which is also its album art.
	 */
	public static void addAll(RemoteItemNode node, HTTPPacket request) {
		node.removeProperties(ItemNode.RES);
		ContentProperty res = new ContentProperty(ItemNode.RES, node.getUrl());
		res.addAttribute(ItemNode.PROTOCOL_INFO, "http-get:*:" + node.getMimeType() + ":" + getDlnaContentFeatures(node, null, request));
		if (node.getSize() > 0) {
			res.addAttribute("size", Long.toString(node.getSize()));
		}
		int duration = node.getItem().getDuration();
		if (duration > 0) {
			res.addAttribute("duration", Duration.format(duration));
		}
		node.addProperty(res);

		String thumbnail = node.getThumbnailUrl();
		if (thumbnail != null && thumbnail.length() > 0) {
			ContentProperty thumbnailRes = new ContentProperty(ItemNode.RES, thumbnail);
			thumbnailRes.addAttribute(ItemNode.PROTOCOL_INFO, THUMBNAIL_PROTOCOL_INFO);
			node.addProperty(thumbnailRes);
			node.setProperty("upnp:albumArtURI", thumbnail);
			node.setPropertyAttribute("upnp:albumArtURI", "dlna:profileID", "JPEG_TN");
		}
	}
}
