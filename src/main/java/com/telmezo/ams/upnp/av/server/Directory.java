package com.telmezo.ams.upnp.av.server;

import com.telmezo.ams.upnp.av.server.object.ContainerNode;
import com.telmezo.ams.upnp.av.server.object.ContentNode;
import com.telmezo.ams.upnp.av.server.service.ContentDirectory;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A top folder of the shared content (the phone's photos, music or videos, a remote channel)
 * that fills itself from its source.
 */
public abstract class Directory extends ContainerNode {

	/**
	 * Asset served as album art of songs that have none.
	 */
	public static final String DEFAULT_AUDIO_ALBUM_ART = "upnp/album_art.png";

	private ContentDirectory contentDirectory;

	public Directory(String name) {
		setTitle(name);
		setUPnPClass("object.container.storageFolder");
	}

	/**
	 * Called when the directory is added to the content directory: sets up what the directory
	 * needs beside its own children.
	 */
	public abstract boolean update();

	/**
	 * Fills the directory from its source if that has not been done yet.
	 */
	public boolean updateDir() {
		return true;
	}

	/**
	 * Whether the directory has been filled from its source.
	 */
	public boolean isUpdated() {
		return true;
	}

	/**
	 * How many different items the directory holds, at any depth (an item listed in several
	 * folders counts once).
	 */
	public int getNChildNodes() {
		Set<ContentNode> items = Collections.newSetFromMap(new IdentityHashMap<ContentNode, Boolean>());
		collectItems(this, items);
		return items.size();
	}

	private static void collectItems(ContentNode node, Set<ContentNode> items) {
		for (int i = 0; i < node.getNNodes(); i++) {
			ContentNode child = node.getContentNode(i);
			if (child.isItemNode()) {
				items.add(child);
			} else {
				collectItems(child, items);
			}
		}
	}

	public ContentDirectory getContentDirectory() {
		return contentDirectory;
	}

	public void setContentDirectory(ContentDirectory contentDirectory) {
		this.contentDirectory = contentDirectory;
	}

	public String getDefaultAudioAlbumArtURI(ContentDirectory cd) {
		return "http://" + cd.getInterfaceAddress() + ":" + cd.getHTTPPort() + "/" + DEFAULT_AUDIO_ALBUM_ART;
	}

	/**
	 * DLNA profile of the default album art.
	 */
	public String getDefaultAudioIconProfileId() {
		return "PNG_TN";
	}
}
