package com.telmezo.ams.upnp.av.server.object;

/**
 * The root container (ID "0") of a content tree.
 */
public class RootNode extends ContainerNode {

	public RootNode() {
		setID("0");
		setParentID("-1");
		setTitle("root");
	}
}
