/*
 * Wraps an XML Node and indexes its children: getNContentNodes and getContentNode delegate to the
 * node, so both need a non-null node from the constructor or setResultNode.
 */
package com.telmezo.ams.upnp.av.controller.server;

import org.cybergarage.xml.Node;

public class BrowseResult
{
	private Node resultNode;

	public BrowseResult(Node node)
	{
		setResultNode(node);
	}

	public void setResultNode(Node node)
	{
		this.resultNode = node;
	}

	public Node getResultNode()
	{
		return resultNode;
	}

    public int getNContentNodes()
    {
        return resultNode.getNNodes();
    }
        
	public Node getContentNode(int n)
	{
		return resultNode.getNode(n);
	}
}
