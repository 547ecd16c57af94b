package com.telmezo.ams.service;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.upnp.av.server.object.item.FileItemNode;
import com.telmezo.ams.upnp.av.server.object.item.FormatNode;
import com.telmezo.ams.upnp.av.server.object.item.TelmezoFile;
import com.telmezo.ams.upnp.av.server.service.ContentDirectory;
import com.telmezo.ams.upnp.format.Format;
import com.telmezo.ams.upnp.format.FormatObject;
import com.telmezo.ams.util.StringUtil;
import com.telmezo.ams.youtube.URLHelper;

import org.cybergarage.xml.Attribute;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Makes a playable item of content shared to the app (a file, a content:// URI of another app,
 * or a web link), for the media server to put in a "Now playing" container.
 */
public class SingleItemCreator {

	/**
	 * An item for a file on the phone, served by the media server; null if the file is missing
	 * or of no shared format.
	 */
	public static FormatNode createFromFile(Uri fileUri, String contentType, ContentDirectory contentDirectory) {
		File file = new File(fileUri.getPath());
		if (!file.isFile()) {
			return null;
		}
		Format format = getFormat(file, contentType, contentDirectory);
		if (format == null) {
			return null;
		}
		FileItemNode node = createNode(file, format, fileUri);
		FormatObject object = format.createObject(file);
		Vector<Attribute> attributes = object.getAttributes();
		if (attributes.isEmpty()) {
			attributes.add(new Attribute("size", Long.toString(file.length())));
		}
		ItemNodeUpdater.updateProtocolInfo(node, contentDirectory, attributes);
		return node;
	}

	/**
	 * An item for content another app shares by URI, served by the media server from that URI;
	 * null if it is of no shared format.
	 */
	public static FormatNode createFromContentUri(Uri contentUri, String contentType, ContentDirectory contentDirectory) {
		String name = contentUri.getLastPathSegment();
		long size = 0;
		Cursor c = AmsApplication.getApplication().getContentResolver().query(contentUri,
				new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					if (!c.isNull(0)) {
						name = c.getString(0);
					}
					if (!c.isNull(1)) {
						size = c.getLong(1);
					}
				}
			} finally {
				c.close();
			}
		}
		TelmezoFile file = new TelmezoFile(name == null ? "content" : name, contentUri, size);
		Format format = getFormat(file, contentType, contentDirectory);
		if (format == null) {
			return null;
		}
		FileItemNode node = createNode(file, format, contentUri);
		Vector<Attribute> attributes = new Vector<Attribute>();
		if (size > 0) {
			attributes.add(new Attribute("size", Long.toString(size)));
		}
		ItemNodeUpdater.updateProtocolInfo(node, contentDirectory, attributes);
		return node;
	}

	/**
	 * An item for a web link: its res is the link itself, so the renderer fetches it from the
	 * web; a YouTube watch page's res is its video's direct MP4 address (the gateway's formulas).
	 * Null if the content type is of no shared format.
	 */
	public static FormatNode createFromWebLink(Uri webUri, String contentType, ContentDirectory contentDirectory) throws IOException {
		if (webUri.getHost() != null && webUri.getHost().endsWith("youtube.com") && webUri.getQueryParameter("v") != null) {
			webUri = Uri.parse(URLHelper.build(webUri.getQueryParameter("v")).getUrl());
			contentType = "video/mp4";
		}
		String name = webUri.getLastPathSegment();
		TelmezoFile file = new TelmezoFile(name == null ? webUri.getHost() : name, webUri, 0);
		Format format = getFormat(file, contentType, contentDirectory);
		if (format == null) {
			return null;
		}
		FileItemNode node = createNode(file, format, webUri);
		node.setResource(webUri.toString(), "http-get:*:" + format.getMimeType() + ":*", null);
		return node;
	}

	/**
	 * A feed item for a web link shared to the app, with the template's title, description,
	 * thumbnail and channel; its content type and size come from the web server (asked with
	 * the user agent given) unless the template names a content type.
	 */
	public static FeedItem createFromWebLink(Uri uri, String userAgent, FeedItem template) throws IOException {
		String contentType = template == null ? null : template.getContentType();
		long size = 0;
		if (contentType == null) {
			HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
			try {
				conn.setRequestMethod("HEAD");
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				if (userAgent != null) {
					conn.setRequestProperty("User-Agent", userAgent);
				}
				if (conn.getResponseCode() >= 400) {
					throw new IOException("Link not available: " + conn.getResponseCode());
				}
				contentType = conn.getContentType();
				if (contentType != null && contentType.indexOf(';') != -1) {
					contentType = contentType.substring(0, contentType.indexOf(';')).trim();
				}
				size = Math.max(0, conn.getContentLength());
			} finally {
				conn.disconnect();
			}
		}
		return new WebLinkItem(uri, contentType, size, template);
	}

	/**
	 * A feed item made from a shared web link.
	 */
	private static class WebLinkItem extends FeedItem {
		WebLinkItem(Uri uri, String contentType, long size, FeedItem template) {
			setId(StringUtil.md5(uri.toString()));
			url = uri.toString();
			this.contentType = contentType;
			this.size = size;
			if (template != null) {
				setTitle(template.getTitle());
				description = template.getDescription();
				thumbnailUrl = template.getThumbnailUrl();
				channelId = template.getChannelId();
				duration = template.getDuration();
			}
			if (getTitle() == null) {
				setTitle(uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.getHost());
			}
		}
	}

	/**
	 * The format of the content type, else of the file's extension.
	 */
	private static Format getFormat(File file, String contentType, ContentDirectory contentDirectory) {
		Format format = contentType == null ? null : contentDirectory.getFormat(contentType);
		if (format == null) {
			format = contentDirectory.getFormatList().getFormat(file);
		}
		return format;
	}

	private static FileItemNode createNode(File file, Format format, Uri source) {
		FileItemNode node = new FileItemNode();
		node.setFile(file);
		node.setFormat(format);
		node.setID(StringUtil.md5(source.toString()));
		String title = file.getName();
		int dot = title.lastIndexOf('.');
		if (dot > 0) {
			title = title.substring(0, dot);
		}
		node.setTitle(title);
		node.setUPnPClass(format.getMediaClass());
		return node;
	}
}
