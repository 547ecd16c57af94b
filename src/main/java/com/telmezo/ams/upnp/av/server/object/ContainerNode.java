package com.telmezo.ams.upnp.av.server.object;

import com.telmezo.ams.service.remote.FeedItem;

import org.cybergarage.xml.Node;

/**
 * A DIDL-Lite container: a folder of the content tree.
 */
public class ContainerNode extends ContentNode {

	public static final String NAME = "container";
	public static final String CHILD_COUNT = "childCount";

	/**
	 * The remote program this container stands for, if any.
	 */
	private FeedItem item;

	public ContainerNode() {
		super(NAME);
		setUPnPClass("object.container");
	}

	public static boolean isContainerNode(Node node) {
		return node != null && NAME.equals(node.getName());
	}

	@Override
	public boolean isContainerNode() {
		return true;
	}

	/**
	 * The childCount another server announced for this container, else the number of children
	 * it holds.
	 */
	public int getChildCount() {
		String count = getAttributeValue(CHILD_COUNT);
		if (count != null && count.length() > 0) {
			try {
				return Integer.parseInt(count);
			} catch (NumberFormatException e) {
				// use the children held
			}
		}
		return getNNodes();
	}

	public FeedItem getItem() {
		return item;
	}

	public void setItem(FeedItem item) {
		this.item = item;
	}

	@Override
	protected boolean isOutputAttribute(String name) {
		return CHILD_COUNT.equals(name);
	}

	@Override
	protected void appendOutputAttributes(StringBuilder sb) {
		appendAttribute(sb, CHILD_COUNT, String.valueOf(getChildCount()));
	}
}
