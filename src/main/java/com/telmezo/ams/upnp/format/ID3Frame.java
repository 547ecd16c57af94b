package com.telmezo.ams.upnp.format;

import java.nio.charset.Charset;

/**
 * One frame of an ID3v2 tag: its four character ID (e.g. "TIT2"), size, flags and raw data.
 *
 */
public class ID3Frame {

    private String id = "";
    private int size;
    private int flag;
    private byte[] data = new byte[0];

    public void setID(String id) {
	this.id = id;
    }

    public String getID() {
	return id;
    }

    public void setSize(int size) {
	this.size = size;
    }

    public int getSize() {
	return size;
    }

    public void setFlag(int flag) {
	this.flag = flag;
    }

    public int getFlag() {
	return flag;
    }

    public void setData(byte[] data) {
	this.data = data == null ? new byte[0] : data;
    }

    public byte[] getData() {
	return data;
    }

    /**
     * The data of a text frame as a string. The first byte names the encoding
     * (0 ISO-8859-1, 1 UTF-16 with byte order mark, 2 UTF-16BE, 3 UTF-8); the
     * text ends at the first terminator, if any.
     */
    public String getStringData() {
	if (data.length < 1)
	    return "";
	String charset;
	boolean wide;
	switch (data[0]) {
	    case 1: charset = "UTF-16"; wide = true; break;
	    case 2: charset = "UTF-16BE"; wide = true; break;
	    case 3: charset = "UTF-8"; wide = false; break;
	    default: charset = "ISO-8859-1"; wide = false; break;
	}
	int end = data.length;
	if (wide) {
	    for (int n = 1; n + 1 < data.length; n += 2) {
		if (data[n] == 0 && data[n + 1] == 0) {
		    end = n;
		    break;
		}
	    }
	} else {
	    for (int n = 1; n < data.length; n++) {
		if (data[n] == 0) {
		    end = n;
		    break;
		}
	    }
	}
	return new String(data, 1, end - 1, Charset.forName(charset)).trim();
    }
}
