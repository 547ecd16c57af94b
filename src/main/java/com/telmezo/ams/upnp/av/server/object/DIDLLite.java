package com.telmezo.ams.upnp.av.server.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A DIDL-Lite document listing content objects, as sent in a Browse result or as the
 * metadata of SetAVTransportURI.
 */
public class DIDLLite {

	public static final String HEADER = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
			+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
			+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
			+ " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";
	public static final String FOOTER = "</DIDL-Lite>";

	private List<ContentNode> nodes = new ArrayList<ContentNode>();
	private String parentID = null;

	public DIDLLite() {
	}

	/**
	 * A document listing children of the container with that ID; each object is written with
	 * it as parentID.
	 */
	public DIDLLite(String parentID) {
		this.parentID = parentID;
	}

	public void addContentNode(ContentNode node) {
		nodes.add(node);
	}

	public int getNContentNodes() {
		return nodes.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(HEADER);
		for (ContentNode node : nodes) {
			if (parentID != null) {
				node.appendDIDL(sb, parentID);
			} else {
				node.appendDIDL(sb);
			}
		}
		sb.append(FOOTER);
		return sb.toString();
	}
}
