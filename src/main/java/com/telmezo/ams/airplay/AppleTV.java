/*
 * Describes a media receiver through the Device interface. The constructor fills its model fields
 * from the bundled description.xml asset and derives an id by hashing the address bytes and the
 * port. getUDN returns that id with a "uuid:" prefix. getShortName and getLongName return empty
 * strings until setCustomNames has run. Devices sort by priority ordinal, then by amsDeviceId.
 */
package com.telmezo.ams.airplay;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.upnp.Device;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AppleTV implements Device {
	private String name;
	private InetAddress inetAddress;
	private String id;
	private int port;
	// Read from the asset description.xml.
	private String deviceType;
	private String manufacturer;
	private String modelName;
	private String modelNumber;
	private int amsDeviceId = 0;
	private int iconResId = 0;
	private String shortName;
	private String longName;
	
	public AppleTV(String name, InetAddress inetAddress, int port) {
		this.name = name;
		this.inetAddress = inetAddress;
		this.port = port;
		
		try {
			// Any asset or parse failure is swallowed, leaving the description fields null.
			InputStream stream = AmsApplication.getApplication().getResources().getAssets().open("description.xml");
			loadDescription(stream);
		} catch (Exception e) {
		}
		
		try {
			// The id depends only on the address and the port, so the same receiver gets the same
			// id each time. Port 80, for example, is hashed as the bytes of "80". If hashing
			// fails, id stays null and getUDN gives "uuid:null".
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(inetAddress.getAddress());
			messageDigest.update(String.valueOf(port).getBytes("UTF-8"));
			// %032X pads the unsigned digest to 32 upper-case hex digits, keeping any leading
			// zeros.
			id = String.format("%032X", new BigInteger(1, messageDigest.digest()));
		} catch (Exception e) {
		}
	}
	
	@Override
	public String getUDN() {
		return ("uuid:" + id);
	}
	
	@Override
	public String getFriendlyName() {
		return name;
	}
	
	public String getName() {
		return name;
	}
	
	public InetAddress getInetAddress() {
		return inetAddress;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getId() {
		return id;
	}
	
	@Override
	public String toString() {
		return "Device{" + "id='" + getId() + "', name='" + name + "', inetAddress='" + inetAddress + "', port=" + port
				+ '}';
	}
	
	@Override
	public String getRemoteAddress() {
		return getIPAddress();
	}
	
	public String getIPAddress() {
		byte[] addr = inetAddress.getAddress();
		StringBuffer addrStr = new StringBuffer();

		for (int cnt = 0; cnt < addr.length; cnt ++) {
			// Java bytes are signed, so 192 reads as -64, and adding 256 restores it.
			addrStr.append((addr[cnt] < 0)? (addr[cnt] + 256) : addr[cnt]);
			// Dots go after the first three bytes only, which gives dotted form for a 4-byte IPv4
			// address.
			if (cnt < 3) addrStr.append('.');
		}
				
		return addrStr.toString();
    }

	/**
	 * Takes deviceType, manufacturer, modelName and modelNumber from a UPnP-style description;
	 * elements that are missing or empty are left null.
	 */
	private void loadDescription(InputStream stream) throws Exception {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are kept as nodes rather than expanded while parsing.
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(stream);
			deviceType = descriptionValue(doc, "deviceType", deviceType);
			manufacturer = descriptionValue(doc, "manufacturer", manufacturer);
			modelName = descriptionValue(doc, "modelName", modelName);
			modelNumber = descriptionValue(doc, "modelNumber", modelNumber);
		} finally {
			// The stream is closed even when parsing fails.
			stream.close();
		}
	}
	
	/**
	 * Returns the trimmed text of the first element named tag, or current when there is none or it
	 * is blank. For example, "  TV " gives "TV".
	 */
	private static String descriptionValue(Document doc, String tag, String current) {
		NodeList nodes = doc.getElementsByTagName(tag);
		if (nodes.getLength() > 0) {
			String value = nodes.item(0).getTextContent();
			if (value != null && value.trim().length() > 0) {
				return value.trim();
			}
		}
		return current;
	}
	
	@Override
	public DatagramPacket getSSDPPacket() {
		// Found without SSDP.
		return null;
	}
	
	@Override
	public String getDeviceType() {
		return deviceType;
	}
	
	@Override
	public String getLocation() {
		return null;
	}
	
	@Override
	public int getAmsDeviceId() {
		return amsDeviceId;
	}
	
	@Override
	public void setAmsDeviceId(int amsDeviceId) {
		this.amsDeviceId = amsDeviceId;
	}
	
	@Override
	public String getManufacturer() {
		return manufacturer;
	}
	
	@Override
	public String getModelName() {
		return modelName;
	}
	
	@Override
	public String getModelNumber() {
		return modelNumber;
	}
	
	@Override
	public boolean isProxyMode() {
		return false;
	}
	
	@Override
	public boolean isXbox() {
		return false;
	}
	
	@Override
	public int getIconResId() {
		return iconResId;
	}
	
	@Override
	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}
	
	@Override
	public boolean isForceMPEG2() {
		// An Apple TV plays MP4 and HLS.
		return false;
	}
	
	/**
	 * shortName is "Apple TV"; longName adds the device name without that brand, e.g. name
	 * "Living Room" gives "Apple TV (Living Room)". A name with nothing else gives the model name.
	 */
	@Override
	public void setCustomNames() {
		shortName = "Apple TV";
		// Removes the brand, ignoring case, and any "[TV]" or "[]" markers. For example, "[TV]
		// Den" becomes "Den".
		String tempLongName = name != null ? name.replaceAll("(?i)" + shortName, "").replaceAll("\\[TV\\]", "").replaceAll("\\[\\]", "").trim() : null;
		if (tempLongName == null || tempLongName.length() == 0) {
			tempLongName = getModelName();
		}
		// A leftover equal to the brand, such as a model name that is just the brand, would repeat
		// it, so longName stays the short name.
		if (tempLongName != null && tempLongName.length() > 0 && !tempLongName.equalsIgnoreCase(shortName)) {
			longName = shortName + " (" + tempLongName + ")";
		} else {
			longName = shortName;
		}
	}
	
	@Override
	public String getShortName() {
		// Gives an empty string rather than null until setCustomNames runs.
		if (shortName == null) {
			shortName = "";
		}
		return shortName;
	}
	
	@Override
	public String getLongName() {
		if (longName == null) {
			longName = "";
		}
		return longName;
	}
	
	@Override
	public Priority getPriority() {
		return Priority.OTHER;
	}
	
	@Override
	public boolean isSeekSupported() {
		return true;
	}
	
	/**
	 * By priority ordinal, then by amsDeviceId, like the other devices.
	 */
	@Override
	public int compareTo(Device another) {
		// Lower ordinals sort first. Ties are broken by amsDeviceId in ascending order.
		int byPriority = Integer.compare(getPriority().ordinal(), another.getPriority().ordinal());
		if (byPriority != 0) {
			return byPriority;
		}
		return Integer.compare(amsDeviceId, another.getAmsDeviceId());
	}
}
