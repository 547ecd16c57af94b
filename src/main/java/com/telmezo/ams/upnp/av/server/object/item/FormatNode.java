package com.telmezo.ams.upnp.av.server.object.item;

import com.telmezo.ams.upnp.format.Format;

/**
 * An item whose content is of a known {@link Format}.
 */
public abstract class FormatNode extends ItemNode {

	private Format format;

	public Format getFormat() {
		return format;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	@Override
	public String getMimeType() {
		return format == null ? "*/*" : format.getMimeType();
	}
}
