package com.telmezo.ams.upnp.av.server.object.item;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * An item for a file on the phone (or shared content, see {@link TelmezoFile}).
 */
public class FileItemNode extends FormatNode {

	private File file;
	/**
	 * Row id of the file in the media store, -1 if none.
	 */
	private long dbId = -1;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public long getDbId() {
		return dbId;
	}

	public void setDbId(long dbId) {
		this.dbId = dbId;
	}

	@Override
	public long getContentLength() {
		return file == null ? 0 : file.length();
	}

	@Override
	public InputStream getContentInputStream() {
		try {
			if (file instanceof TelmezoFile) {
				return ((TelmezoFile) file).openInputStream();
			}
			return new FileInputStream(file);
		} catch (Exception e) {
			return null;
		}
	}
}
