package com.telmezo.ams.service;

import android.util.Log;

import com.telmezo.ams.data.Channel;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ParamCrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteGateway {
	
	public static final String HOST = "gateway.example";
	public static final String PORT = "8080";
	public static final String CONTEXT_PATH = "app";
	public static final String CONTENT_SHARING_HOST = "content.example";
	public static final String CONTENT_SERVER = HOST + ":" + PORT;
	public static final String AD_SERVER = "ads.example:8080";
	
	public static final int DEFAULT_TIMEOUT = 3000;
	
	public static String gatewayIp = null;
	/**
	 * Single-letter codes sent as the value of Parameter.ACTION. The gateway matches them exactly.
	 */
	public static class Action {
		public final static String SHARE_CONTENT = "H";
		public static final String DEVICE_DISCOVERY = "D";
		public static final String GET_CONTENT = "G";
		public static final String START_SESSION = "S";
		public static final String END_SESSION = "E";
		public static final String GET_CHANNELS = "C";
		public static final String USER_INFO = "U";
		public final static String GET_INFO = "I";
		public final static String REPORT_PLAYBACK = "P";
		public final static String WIBI_LOGIN = "W";
		public final static String GET_FORMULAS = "Y";
		public final static String MTEL_EMAIL = "M";
		public final static String GET_SHORT_LINK = "O";
		public final static String REDIRECT = "L";
		public final static String BROWSE_REMOTE_SERVICE = "R";
	}
	
	/**
	 * Parameter keys are case-sensitive and must stay unique within this class. A letter may
	 * repeat in Action because those are values, not keys.
	 */
	public static class Parameter {
		public final static String SESS_ID = "l";
		public static final String API_VERSION = "F";
		public static final String ACTION = "a";
		public static final String DEVICE_TYPE = "T";
		public static final String OPERATOR = "o";
		public static final String VISITED_OPERATOR = "w";
		public static final String USER_ID = "k";
		public static final String HANDSET_ID = "h";
		public static final String EMAIL = "e";
		public static final String PHONE_MANUFACTURER = "p";
		public static final String PHONE_MODEL = "m";
		public static final String DEVICE_NAME = "N";
		public static final String DEVICE_MODEL_NAME = "L";
		public static final String DEVICE_MODEL_NUMBER = "R";
		public static final String DEVICE_MANUFACTURER = "U";
		public static final String DEVICE_ID = "I";
		public static final String DEVICE_USER_AGENT = "A";
		public static final String IMSI = "j";
		public static final String URL = "u";
		public static final String CONTENT_TYPE = "C";
		public static final String THUMBNAIL = "n";
		public static final String SHARE_CHANNEL = "H";
		public static final String CHANNEL = "c";
		public static final String FILTER_ID = "d";
		public static final String IMS_TYPE = "t";
		public static final String FIRMWARE_VERSION = "f";
		public static final String IMS_VERSION = "v";
		public static final String QUERY = "q";
		public static final String LOCAL_VIDEOS = "V";
		public static final String LOCAL_MUSIC = "M";
		public static final String LOCAL_PHOTOS = "P";
		public static final String MY_NETWORK_VIDEOS = "E";
		public static final String MY_NETWORK_MUSIC = "D";
		public static final String MY_NETWORK_PHOTOS = "B";
		public static final String EXTRA_DATA = "i";
		public final static String START_INDEX = "z";
		public final static String PN = "g";
		public final static String SID = "s";
		public final static String CI = "x";
		public final static String OS = "y";
		public final static String SUFFIX = "b";
		public final static String SUB_CHANNEL = "S";
		public final static String DEVICE_X_INFO = "X";
	}
	
	public static class Headers {
		public final static String FORMULAS_LAST_UPDATE_TIME = "IMS-FORMULAS-UPD";
		public final static String YOUTUBE_DIRECT_STREAMING = "IMS-YT-DS";
		public final static String SESSION_ID = "IMS-SESS-ID";
		public final static String SUSPEND = "SUSPEND";
	}
	
	public static void send(AmsProperties p) throws IOException {
		send(p, null);
	}
	
	public static void send(AmsProperties p, byte[] postData) throws IOException {
		send(p, postData, DEFAULT_TIMEOUT);
	}
	
	public static void send(AmsProperties p, byte[] postData, int timeout) throws IOException {
		send(p, postData, timeout, "info");
	}
	
	/**
	 * Does nothing when offline and throws nothing, so callers cannot tell a skipped request from
	 * a sent one.
	 */
	private static void send(AmsProperties p, byte[] postData, int timeout, String extension) throws IOException {
		
		boolean isOnline = NetworkUtil.isOnline();
		if (isOnline) {
			String protocol = "http://";
			String host = protocol + HOST + ":" + PORT;
			host += "/" + CONTEXT_PATH + "/";		
			String urlStr = host + ParamCrypt.encrypt(p) + "." + extension;
			
			URL updateURL = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection)updateURL.openConnection();
			// The timeout bounds only connecting; reading uses the connection's default.
			conn.setConnectTimeout(timeout);
			
			if (postData != null) {
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				
				// The body must be written before getInputStream, which sends the request.
				OutputStream os = conn.getOutputStream();
				os.write(postData);
			} else {
				conn.setRequestMethod("GET");
			}
			// The response body is discarded, but getInputStream still throws IOException on an
			// HTTP error status.
			InputStream is = conn.getInputStream();
			is.close();	
			conn.disconnect();
		}	
	}
	
	public static void reportPlayback(ControllerItem controlItem, String deviceType) {
		try {
			AmsProperties params = AmsProperties.getDefaultInstance();
			params.setProperty(Parameter.ACTION, Action.REPORT_PLAYBACK); 
			params.setProperty(Parameter.CHANNEL, controlItem.getChannel().getCode());
			if (controlItem.getChannel().getSubChannel() != null) {
				params.setProperty(Parameter.SUB_CHANNEL, controlItem.getChannel().getSubChannel());
			}
			
			// Items on the "yt" channel always report the direct link, even when it is null. Other
			// items use it only for device type "1" when a link is present.
			if ((deviceType != null && deviceType.equals("1") && controlItem.getDirectLink() != null) ||
					controlItem.getChannel().getCode().equals("yt")) {
				params.setProperty(Parameter.URL, controlItem.getDirectLink()); 
			} else {
				params.setProperty(Parameter.URL, controlItem.getResource()); 
			}
			
			params.setProperty(Parameter.DEVICE_ID, deviceType);
			// Playback reports use the "mp4" extension instead of "info".
			RemoteGateway.send(params, null, DEFAULT_TIMEOUT, "mp4");
		} catch (Exception ex) {
			// Any failure, including a missing channel, is logged and swallowed.
			Log.w("IMS:RemoteGateway", "Could not report playback.", ex);
		}
	}
	
	/**
	 * The ID is sent as a direct link on channel "yt" with device type "1".
	 */
	public static void reportPlayback(String ytID) {
		reportPlayback(ytID, "1");
	}
	
	public static void reportPlayback(String ytID, String deviceType) {
		Channel c = new Channel();
		c.setCode("yt");
		ControllerItem ci = new ControllerItem();
		ci.setChannel(c);
		ci.setDirectLink(ytID);
		reportPlayback(ci, deviceType);
	}
	
}
