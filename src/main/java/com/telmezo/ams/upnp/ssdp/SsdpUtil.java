package com.telmezo.ams.upnp.ssdp;

import android.net.Uri;

import com.telmezo.ams.AmsApplication;

import java.util.Scanner;

public class SsdpUtil {
	/**
	 * Read once at class load, so later changes to the setting are not seen.
	 */
	public static final String MULTICAST_ADDRESS = AmsApplication.getSetting("ssdp.address", "239.255.255.250");
	/**
	 * A non-numeric setting makes class initialisation fail with ExceptionInInitializerError.
	 */
	public static final int MULTICAST_PORT = Integer.parseInt(AmsApplication.getSetting("ssdp.port", "1900"));
	
	public static final String HTTP = "HTTP";
	public static final String NEWLINE = "\r\n";
	public static final String SEARCH = "M-SEARCH";
	public static final String NOTIFY = "NOTIFY";
	public static final String LOCATION = "LOCATION";
	public static final String NTS = "NTS";
	public static final String NTS_ALIVE = "ssdp:alive";
	public static final String NTS_BYEBYE = "ssdp:byebye";
	public static final String NTS_UPDATE = "ssdp:update";
	public static final String NT = "NT";
	public static final String CACHE_CONTROL = "Cache-Control";
	public static final String USN = "USN";
	public static final String ST = "ST";
	public static final String ST_ALL = "ssdp:all";
	public static final String ST_ROOT_DEVICE = "upnp:rootdevice";
	public static final String ST_MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
	public static final String ST_MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
	public static final String NT_CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";

	private SsdpUtil() {}

	public static String getHeaderValue(String msg, String header) {
		Scanner scanner = new Scanner(msg);
		scanner.nextLine();
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			line.replaceAll("\\s+", "");
			if (line == null || line.length() == 0) { continue; }
			int pos = line.indexOf(':');
			if (pos < 0) { continue; }
			String ln_header = line.substring(0, pos);
			if (header.equalsIgnoreCase(ln_header.trim())) {
				return line.substring(pos + 1).trim();
			}
		}			
		return null;
	}

	public static String getStartLine(String msg) {
		Scanner s = new Scanner(msg);
		// Throws NoSuchElementException when msg is empty.
		return s.nextLine();
	}
	
	public static String getSearchMsg(String st) {
		StringBuilder sb = new StringBuilder();
		sb.append("M-SEARCH").append(" * HTTP/1.1").append(NEWLINE);
		sb.append(ST).append(": ").append(st).append(NEWLINE);
		// Under SSDP, MX asks devices to spread their replies over up to 3 seconds.
		sb.append("MX: 3").append(NEWLINE);
		sb.append("MAN: \"ssdp:discover\"").append(NEWLINE);
		sb.append("HOST: ").append(MULTICAST_ADDRESS).append(":").append(MULTICAST_PORT).append(NEWLINE);
		sb.append("User-Agent: SEC_HHP_iMediaShare/1.0").append(NEWLINE);
		// The empty line ends the headers, as HTTP framing requires.
		sb.append(NEWLINE);
		return sb.toString();
	}
	
	public static String extractUdn(String usn) {
		// "uuid:abc::upnp:rootdevice" gives "uuid:abc". A USN without "::" is returned whole, one
		// not starting with "uuid" gives null, and a null USN throws.
		return !usn.startsWith("uuid") ? null : usn.split("::")[0];
	}
	
	public static String extractBaseUrl(String url) {
		Uri uri = Uri.parse(url);
		return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
	}
}
