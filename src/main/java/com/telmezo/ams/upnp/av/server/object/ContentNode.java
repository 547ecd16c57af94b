package com.telmezo.ams.upnp.av.server.object;

import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.Node;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A node of the media server's content tree: a container or an item, as a DIDL-Lite object.
 * The object's XML attributes (id, parentID, restricted...) are the attributes of this
 * {@link Node}, its child nodes are the child objects, and its DIDL-Lite properties (dc:title,
 * upnp:class, res...) are kept as {@link ContentProperty}s.
 */
public abstract class ContentNode extends Node {

	public static final String ID = "id";
	public static final String PARENT_ID = "parentID";
	public static final String RESTRICTED = "restricted";
	public static final String TITLE = "dc:title";
	public static final String UPNP_CLASS = "upnp:class";
	public static final String DATE = "dc:date";
	public static final String STORAGE_USED = "upnp:storageUsed";

	/**
	 * IDs of the "Now playing" containers (images, music, videos, and the images shown with
	 * music).
	 */
	private static final String[] NOW_PLAYING_IDS = {"34", "35", "36", "49"};

	private List<ContentProperty> properties = new ArrayList<ContentProperty>();
	private Object tag;
	private boolean searchResultsContainer = false;

	protected ContentNode(String elementName) {
		setName(elementName);
		setID("");
		setAttribute(RESTRICTED, "1");
	}

	public abstract boolean isContainerNode();

	public boolean isItemNode() {
		return !isContainerNode();
	}

	// Object attributes

	public String getID() {
		return getAttributeValue(ID);
	}

	public void setID(String id) {
		setAttribute(ID, id);
	}

	/**
	 * The parentID attribute; when it was never set, the ID of the node this one was added to,
	 * or "-1" for a node without parent.
	 */
	public String getParentID() {
		Attribute attribute = getAttribute(PARENT_ID);
		if (attribute != null) {
			return attribute.getValue();
		}
		if (getParentNode() instanceof ContentNode) {
			return ((ContentNode) getParentNode()).getID();
		}
		return "-1";
	}

	public void setParentID(String parentID) {
		setAttribute(PARENT_ID, parentID);
	}

	/**
	 * The container the node was added to in the tree (not a "Now playing" container it is
	 * also listed in).
	 */
	public String getOriginalLocation() {
		return getParentID();
	}

	public boolean isNowPlayingNode() {
		String id = getID();
		for (String npId : NOW_PLAYING_IDS) {
			if (npId.equals(id)) {
				return true;
			}
		}
		return false;
	}

	public boolean isSearchResultsContainer() {
		return searchResultsContainer;
	}

	public void setSearchResultsContainer(boolean searchResultsContainer) {
		this.searchResultsContainer = searchResultsContainer;
	}

	/**
	 * Data the app keeps on the node (the source bean of a local file, a paging marker...).
	 */
	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	// Properties

	public String getTitle() {
		return getPropertyValue(TITLE);
	}

	public void setTitle(String title) {
		setProperty(TITLE, title);
	}

	public String getUPnPClass() {
		return getPropertyValue(UPNP_CLASS);
	}

	public void setUPnPClass(String upnpClass) {
		setProperty(UPNP_CLASS, upnpClass);
	}

	public void setDate(String date) {
		setProperty(DATE, date);
	}

	/**
	 * Sets dc:date from a time in milliseconds since the epoch, e.g. "2012-12-15T12:00:00".
	 */
	public void setDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		setDate(format.format(new Date(time)));
	}

	public void setStorageUsed(long size) {
		setProperty(STORAGE_USED, Long.toString(size));
	}

	public void addProperty(ContentProperty property) {
		properties.add(property);
	}

	/**
	 * Replaces the value of the first property of that name, or adds the property.
	 */
	public void setProperty(String name, String value) {
		ContentProperty property = getProperty(name);
		if (property != null) {
			property.setValue(value);
		} else {
			addProperty(new ContentProperty(name, value));
		}
	}

	public void setPropertyAttribute(String propertyName, String attributeName, String value) {
		ContentProperty property = getProperty(propertyName);
		if (property == null) {
			property = new ContentProperty(propertyName, "");
			addProperty(property);
		}
		property.setAttribute(attributeName, value);
	}

	/**
	 * The first property of that name, or null.
	 */
	public ContentProperty getProperty(String name) {
		for (ContentProperty property : properties) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	public String getPropertyValue(String name) {
		ContentProperty property = getProperty(name);
		return property == null ? null : property.getValue();
	}

	/**
	 * All properties of that name in order (e.g. every res of an item); never null.
	 */
	public List<ContentProperty> getProperties(String name) {
		List<ContentProperty> result = new ArrayList<ContentProperty>();
		for (ContentProperty property : properties) {
			if (property.getName().equals(name)) {
				result.add(property);
			}
		}
		return result;
	}

	public void removeProperties(String name) {
		for (ContentProperty property : getProperties(name)) {
			properties.remove(property);
		}
	}

	// Child objects

	public ContentNode getContentNode(int n) {
		return (ContentNode) getNode(n);
	}

	/**
	 * Adds a child object; the child's parent becomes this node.
	 */
	public void addContentNode(ContentNode node) {
		addNode(node);
		node.setParentID(getID());
	}

	/**
	 * Adds a child object. With keepParent the child keeps the parent and parentID it has, so
	 * it can be listed here (in a "Now playing" container) as well as where it lives.
	 */
	public void addContentNode(ContentNode node, boolean keepParent) {
		if (!keepParent) {
			addContentNode(node);
			return;
		}
		Node parent = node.getParentNode();
		addNode(node);
		if (parent != null) {
			node.setParentNode(parent);
		}
	}

	public void removeAllContentNodes() {
		removeAllNodes();
	}

	/**
	 * This node or the first descendant (depth first) with that ID, or null.
	 */
	public ContentNode findContentNodeByID(String id) {
		if (id == null) {
			return null;
		}
		if (id.equals(getID())) {
			return this;
		}
		for (int i = 0; i < getNNodes(); i++) {
			Node child = getNode(i);
			if (child instanceof ContentNode) {
				ContentNode found = ((ContentNode) child).findContentNodeByID(id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Takes over a DIDL-Lite object read from another server: its attributes, and its child
	 * elements as properties.
	 */
	public void set(Node xmlNode) {
		for (int i = 0; i < xmlNode.getNAttributes(); i++) {
			Attribute attribute = xmlNode.getAttribute(i);
			setAttribute(attribute.getName(), attribute.getValue());
		}
		properties.clear();
		for (int i = 0; i < xmlNode.getNNodes(); i++) {
			Node propNode = xmlNode.getNode(i);
			ContentProperty property = new ContentProperty(propNode.getName(), propNode.getValue());
			for (int j = 0; j < propNode.getNAttributes(); j++) {
				Attribute attribute = propNode.getAttribute(j);
				property.addAttribute(attribute.getName(), attribute.getValue());
			}
			addProperty(property);
		}
	}

	// DIDL-Lite output

	/**
	 * Appends the object (without its children) as a DIDL-Lite element whose parentID is the
	 * given one.
	 */
	public void appendDIDL(StringBuilder sb, String parentID) {
		sb.append('<').append(getName());
		appendAttribute(sb, ID, getID());
		appendAttribute(sb, PARENT_ID, parentID);
		for (int i = 0; i < getNAttributes(); i++) {
			Attribute attribute = getAttribute(i);
			String name = attribute.getName();
			if (!ID.equals(name) && !PARENT_ID.equals(name) && !isOutputAttribute(name)) {
				appendAttribute(sb, name, attribute.getValue());
			}
		}
		appendOutputAttributes(sb);
		sb.append('>');
		for (ContentProperty property : properties) {
			property.appendXML(sb);
		}
		sb.append("</").append(getName()).append('>');
	}

	public void appendDIDL(StringBuilder sb) {
		appendDIDL(sb, getParentID());
	}

	/**
	 * Attributes a subclass writes itself in {@link #appendOutputAttributes}.
	 */
	protected boolean isOutputAttribute(String name) {
		return false;
	}

	protected void appendOutputAttributes(StringBuilder sb) {
	}

	protected static void appendAttribute(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append("=\"");
		sb.append(org.cybergarage.xml.XML.escapeXMLChars(value == null ? "" : value)).append('"');
	}
}
