/*
 * Builds one JSON object per page. preFormat starts it with the server's friendly name, format
 * adds the node under "node" with its direct children in an "items" array, and postFormat writes
 * the object as text into output. result is replaced on each preFormat and shared by the three
 * calls, so two requests must not run through one instance at once.
 */
package com.telmezo.ams.upnp.av.server;

import com.telmezo.ams.upnp.av.server.object.ContainerNode;
import com.telmezo.ams.upnp.av.server.object.ContentNode;
import com.telmezo.ams.upnp.av.server.object.item.ItemNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content tree as JSON under /json/: the node and its children, each with id, title,
 * whether it is a container, and for items the mime type, URL and thumbnail.
 */
public class JSONOutputFormat extends OutputFormat {

	private final MediaServer server;
	private JSONObject result;

	public JSONOutputFormat(MediaServer server) {
		this.server = server;
	}

	@Override
	public String getPattern() {
		return "/json/";
	}

	@Override
	public String getContentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	public void preFormat() {
		result = new JSONObject();
		try {
			result.put("server", server.getFriendlyName());
		} catch (JSONException e) {
			// name left out
		}
	}

	@Override
	public void format() {
		// A JSONException anywhere here drops the whole node, leaving only the server name in the
		// result.
		try {
			JSONObject object = toJSON(node);
			JSONArray children = new JSONArray();
			for (int i = 0; i < node.getNNodes(); i++) {
				children.put(toJSON(node.getContentNode(i)));
			}
			object.put("items", children);
			result.put("node", object);
		} catch (JSONException e) {
			// node left out
		}
	}

	private static JSONObject toJSON(ContentNode node) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("id", node.getID());
		object.put("parentID", node.getParentID());
		object.put("title", node.getTitle());
		object.put("class", node.getUPnPClass());
		object.put("container", node.isContainerNode());
		// Only containers get childCount. Items add mimeType and url, and a thumbnail only when
		// getThumbnail finds one.
		if (node instanceof ContainerNode) {
			object.put("childCount", ((ContainerNode) node).getChildCount());
		}
		if (node instanceof ItemNode) {
			ItemNode item = (ItemNode) node;
			object.put("mimeType", item.getMimeType());
			object.put("url", item.getResource());
			String thumbnail = HTMLOutputFormat.getThumbnail(item);
			if (thumbnail != null) {
				object.put("thumbnail", thumbnail);
			}
		}
		return object;
	}

	@Override
	public void postFormat() {
		// When format is skipped for a missing node, this writes just the object with the server
		// name.
		output.append(result.toString());
	}
}
