/*
 * ItemNode with no backing content: it reports length 0, a null input stream and the wildcard MIME
 * type, so callers get no bytes from it.
 */
package com.telmezo.ams.upnp.av.controller.server;

import com.telmezo.ams.upnp.av.server.object.item.ItemNode;

import java.io.InputStream;

public class BrowseResultNode extends ItemNode {

	@Override
	public long getContentLength()
	{
		return 0;
	}

	@Override
	public InputStream getContentInputStream()
	{
		return null;
	}

	@Override
	public String getMimeType()
	{
		return "*/*";
	}

}
