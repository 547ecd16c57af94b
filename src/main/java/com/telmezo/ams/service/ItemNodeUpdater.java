/*
 * Fills in content-directory metadata of item nodes. updateProtocolInfo gives a local file item
 * its export URL and protocolInfo, plus a JPEG thumbnail resource for images. update derives a
 * remote item's ID, title, UPnP class, date, storage size and resources from the node's own
 * fields.
 */
package com.telmezo.ams.service;

import com.telmezo.ams.upnp.format.Format;
import com.telmezo.ams.upnp.format.Header;
import com.telmezo.ams.upnp.av.server.object.ContentProperty;
import com.telmezo.ams.upnp.av.server.object.item.FileItemNode;
import com.telmezo.ams.upnp.av.server.object.item.RemoteItemNode;
import com.telmezo.ams.upnp.av.server.service.ContentDirectory;
import com.telmezo.ams.upnp.dlna.Resource;
import com.telmezo.ams.util.StringUtil;
import org.cybergarage.xml.Attribute;

import java.util.Vector;

public class ItemNodeUpdater {
	
	public static void updateProtocolInfo(final FileItemNode itemNode,
												 final ContentDirectory contentDir,
												 final Vector<Attribute> objAttrList) {
		Format fmt = itemNode.getFormat();
		String mimeType = fmt.getMimeType();
		// For MIME type "video/mp4" this gives "http-get:*:video/mp4:*".
		String protInfo = "http-get:*:" + mimeType + ":" + "*";
		String id = itemNode.getID();
		// The export key is the node's ID, a dot and what Header.getSuffix returns for the file.
		String resURL = contentDir.getContentExportURL(id + "." + Header.getSuffix(itemNode.getFile()));
		itemNode.setResource(resURL, protInfo, objAttrList);
		
		if (mimeType.startsWith("image")) {
			// images also get a JPEG thumbnail resource
			ContentProperty prop = new ContentProperty("res",
					contentDir.getContentExportTNURL(id + "." + Header.getSuffix(itemNode.getFile())));
			prop.addAttribute("protocolInfo",
					"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN" + ";" + "DLNA.ORG_CI=1" + ";" + "DLNA.ORG_FLAGS=00d00000000000000000000000000000");
			itemNode.addProperty(prop);
		}				
	}	
	
	public static void update(final RemoteItemNode node) {
		if (node.getChannel() != null) {
			// Including the channel code gives the same URL a distinct ID in each channel.
			node.setID(StringUtil.md5(node.getUrl() + node.getChannel().getCode()));
		} else {
			node.setID(StringUtil.md5(node.getUrl()));
		}
		
		// update title
		String title;
		// use display name ...
		if (node.isUseDisplayName()) {
			title = node.getDisplayName();
		} else {
			// ... or digit from directory index and display prefix
			title = String.valueOf(node.getDirectoryIndex() + 1);
			while (title.length() < 4) {
				title = "0" + title;
			}
			title = node.getDisplayPrefix() + " " + title;
		}
		node.setTitle(title);

		// update UPnP class
		String upnpClass = node.getFormat().getMediaClass();
		// An empty media class leaves the node's current class in place.
		if (upnpClass.length() > 0) {
			node.setUPnPClass(upnpClass);
		}
		
		// update date
		node.setDate(node.getLastModified());
		
		// update storage
		if (node.getSize() > 0) {
			node.setStorageUsed(node.getSize());
		}
		
		// update resources
		Resource.addAll(node, null);		
	}

}
