package com.telmezo.ams.upnp.av.server.object.item;

import android.net.Uri;

import com.telmezo.ams.AmsApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Content shared from another app or from the web (a content:// or http:// URI) standing where
 * the media server expects a file: it has the file name the content was shared under and its
 * length, and it opens the content from the URI.
 */
public class TelmezoFile extends File {

	private static final long serialVersionUID = 1L;

	private final Uri source;
	private final long length;

	public TelmezoFile(String name, Uri source, long length) {
		super(name);
		this.source = source;
		this.length = length;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public long length() {
		return length;
	}

	public InputStream openInputStream() throws IOException {
		String scheme = source.getScheme();
		if (scheme != null && scheme.startsWith("http")) {
			return new URL(source.toString()).openStream();
		}
		return AmsApplication.getApplication().getContentResolver().openInputStream(source);
	}
}
