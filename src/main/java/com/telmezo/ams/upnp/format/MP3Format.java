package com.telmezo.ams.upnp.format;

import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.util.Debug;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Class definition for the MP3 format, reading the frames
 * of the ID3v2 tag.
 *
 */
public class MP3Format extends AudioFormat implements FormatObject {

    public static final int HEADER_SIZE = 10;
    public static final int FRAME_HEADER_SIZE = 10;
    public static final String HEADER_ID = "ID3";

    private static final String[] iMimeTypes = {
	"audio/mp3", "audio/mpeg3", "audio/mpeg" };
    private static final String[] iExtensions = { "mp3", "mpga" };

    public String[] supportedMimeTypes() { return iMimeTypes; }
    public String[] supportedFileExtensions() { return iExtensions; }

    private byte[] header = new byte[HEADER_SIZE];
    private byte[] extHeader = new byte[4];
    private byte[] frameHeader = new byte[FRAME_HEADER_SIZE];
    private Vector<ID3Frame> frames = new Vector<ID3Frame>();

    public MP3Format() {
    	super();
    }

    public MP3Format(File file) {
    	super(file);
    }

    /**
     * Read a complete MP3 ID3 header including frame ID, size
     * and data. This method will read the entire header into
     * this object.
     * 
     * @param in Input stream to read from.
     * @return true if header was found and read correctly.
     */
    public boolean loadHeader(InputStream in) {
		try {
		    DataInputStream dataIn = new DataInputStream(in);
		    
		    for (int n=0; n<HEADER_SIZE; n++) {
		    	byte b = dataIn.readByte();
				header[n] = b;
		    }
	
		    // Read extended header if it exists
		    if (hasExtendedHeader()) {
				for (int n=0; n<4; n++) {
				    byte b = dataIn.readByte();
				    extHeader[n] = b;
				}
				int extHeaderSize = getExtHeaderSize();
				// We don't store this header data, so jus read past it
				int nLeft = extHeaderSize - 4;
				for (int n=0; n<nLeft; n++) {
				    dataIn.readByte();
				}
		    }
		    
		    frames.clear();
		    int frameDataSize = getHeaderSize() - HEADER_SIZE;
		    // Subtract extended header size from total size to get 
		    // the frame data size
		    if (hasExtendedHeader())
		    	frameDataSize -= getExtHeaderSize();
	
		    // Read all frames
		    int frameDataCnt = 0;
		    while (frameDataCnt < frameDataSize) {
		    	int n;
				for (n=0; n<FRAME_HEADER_SIZE; n++) {
				    byte b = dataIn.readByte();
				    frameHeader[n] = b;
				}
				String frameID = getFrameID(frameHeader);
				int frameSize = getFrameSize(frameHeader);
				int frameFlag = getFrameFlag(frameHeader);
		
				byte[] frameData = new byte[frameSize];
				for (n=0; n<frameSize; n++) {
				    byte b = dataIn.readByte();
				    frameData[n] = b;
				}  
				ID3Frame frame = new ID3Frame();
				frame.setID(frameID);
				frame.setSize(frameSize);
				frame.setFlag(frameFlag);
				frame.setData(frameData);
				frames.add(frame);
				frameDataCnt += FRAME_HEADER_SIZE + frameSize;
		    }
	
		    dataIn.close();
		} catch (EOFException e) {
		} catch (Exception e) {
		    Debug.warning(e);
		    return false;
		}
		return true;
    }

    /**
     * Read a complete MP3 ID3 header including frame ID, size
     * and data. This method will read the entire header into
     * this object.
     * 
     * @param file File to read from.
     * @return true if header was found and read correctly.
     */
    public boolean loadHeader(File file) {
		FileInputStream fin = null;
		try {
		    fin = new FileInputStream(file);
		    return loadHeader(fin);
		} catch (Exception e) {
		    Debug.warning(e);
		    return false;
		} finally {
		    if (fin != null) {
				try { fin.close(); } catch (IOException e) {}
		    }
		}
    }


    /**
     * Check if file has a header.
     * @return true if header.
     */
    public boolean hasHeader() {
		String id = getHeaderID();
		if (id == null)
		    return false;
		else
		    return id.equals(HEADER_ID) ? true : false;
    }

    /**
     * Get the ID3 header ID.
     * @return String  with ID string.
     */
    public String getHeaderID() {
		return new String(header, 0, 3);
    }

    /**
     * Get the the header size, stored in the last 4 bytes
     * of the header.
     * 
     * @return int size of header including any padding.
     */
    public int getHeaderSize() {
		int size = 0;
		for (int n=0; n<4; n++) {
		    int b = (int)(0xFF & header[9 - n]);
		    size += b << (7 * n);
		}
		return size;
    }

    /**
     * Get the flag in the header.
     * @return int describing header flag.
     */
    public int getFlag() {
		return (int)(0xFF & header[5]);
    }

    /**
     * Get if 1st bit of the flag is set.
     * @return true if bit is set.
     */
    public boolean isUnsynchronisation() {
		return (getFlag() & 0x80) != 0;
    }

    /**
     * Get if 2nd bit of the flag is set.
     * @return true if bit is set.
     */
    public boolean hasExtendedHeader() {
		return (getFlag() & 0x40) != 0;
    }

    /**
     * Get if 3rd bit of the flag is set.
     * @return true if bit is set.
     */
    public boolean isExperimental() {
		return (getFlag() & 0x20) != 0;
    }

    /**
     * Get if 4th bit of the flag is set.
     * @return true if bit is set.
     */
    public boolean hasFooter() {
		return (getFlag() & 0x10) != 0;
    }

    /**
     * Get the extended header size.
     * @return size of extended header.
     */
    public int getExtHeaderSize() {
		int size = 0;
		for (int n=0; n<4; n++) {
		    int b = (int)(0xFF & extHeader[3 - n]);
		    size += b << (7 * n);
		}
		return size;
    }   

    /**
     * Get the frame ID.
     * @return the ID.
     */
    private String getFrameID(byte[] frameHeader) {
    	return new String(frameHeader, 0, 4);
    }

    /**
     * Get the frame size.
     * @return the size of frame.
     */
    private int getFrameSize(byte[] frameHeader) {
		int size = 0;
		int shift = (0xFF & header[3]) >= 4 ? 7 : 8;
		for (int n=0; n<4; n++) {
		    int b = (int)(0xFF & frameHeader[7 - n]);
		    size += b << (shift * n);
		}
		return size;
    }

    /**
     * Get the frame flag.
     * @return the flag of this frame.
     */
    private int getFrameFlag(byte[] frameHeader) {
		byte b1 = frameHeader[8];
		byte b2 = frameHeader[9];
		return ((b1 & 0xFF) << 8) + (b2 & 0xFF);
    }

    /**
     * Get frame data as item of the array.
     * @return The frame data as array item.
     */
    public byte[] getFrameData(String name) {
		ID3Frame frame = getFrameByName(name);
		return frame == null ? new byte[0] : frame.getData();
    }

    /**
     * Get frame data as a string.
     * @return The frame data as string.
     */
    public String getFrameStringData(String name) {
		ID3Frame frame = getFrameByName(name);
		return frame == null ? "" : frame.getStringData();
    }

    /**
     * Get the data of a frame based on its name (ID).
     * 
     * @param frameID The name of frame to get.
     * @return ID3Frame frame or null if not exist.
     */
    private ID3Frame getFrameByName(String frameID) {
		if (frameID != null) {
	    	for (ID3Frame frame : frames) {
				if (frameID.compareTo(frame.getID()) == 0)
					return frame;
	    	}
		}
		return null;
    }

    @Override
    public FormatObject createObject(File file) {
    	return new MP3Format(file);
    }

	public String getMimeType() { return "audio/mpeg"; }
    
    public String getTitle() {
		String title = getFrameStringData("TIT2");
		if (title.length() <= 0) {
		    title = getFrameStringData("TIT1");
		    if (title.length() <= 0) {
				title = getFrameStringData("TIT2");
				if (title.length() <= 0) {
					// If no ID3 title was found then use file name with extension excluded
					String fname = audioFile.getName();
					int idx = fname.lastIndexOf(".");
					title = idx < 0 ? "" : fname.substring(0, idx);
				}
		    }
		}
		return title;
    }
    
    /**
     * This should return name of the person involved with this resource
     * as required by UPnP specification.
     * @return String any string
     */
    public String getCreator() {
		String creator = getFrameStringData("TPE1");
		if (creator.length() <= 0) {
		    creator = getFrameStringData("TPE2");
		    if (creator.length() <= 0) {
				creator = getFrameStringData("TPE3");
				if (creator.length() <= 0) {
				    creator = getFrameStringData("TPE4");
				}
		    }
		}
		return creator;
    }

    /**
     * Print all the information for testing.
     */
    public void print() {
		String headerStr = new String(header);
		System.out.println("header = " + headerStr);
		System.out.println("ID = " + getHeaderID());
		System.out.println("Size = " + getHeaderSize());
		System.out.println("isUnsynchronisation = " + isUnsynchronisation());
		System.out.println("hasExtendedHeader = " + hasExtendedHeader());
		System.out.println("isExperimental = " + isExperimental());
		System.out.println("hasFooter = " + hasFooter());
	
		int frameCnt = frames.size();
		for (int n=0; n<frameCnt; n++) {
		    ID3Frame frame = frames.get(n);
		    System.out.println("[" + n + "] : " + frame.getID());
		    System.out.println("     " + frame.getData());
		}
    }

    /**
     * Get the DLNA content features of the MP3 format.
     * 
     * @return The DLNA content features for MP3 format.
     */
    public String getDlnaContentFeatures(Device device) {
    	String result = null;
    	//Check if Audio is playing on Xenon.
    	if (device != null && device.getManufacturer().toLowerCase().indexOf("xenon") != -1) {
    		result = "*";
    	} else {
			result = "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";    		
    	}
    	return result;
    }
}
