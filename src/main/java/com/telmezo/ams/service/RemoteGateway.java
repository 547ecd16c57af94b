package com.telmezo.ams.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.data.StatusResponse;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.upnp.UPnP;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.FlippsHttpResponse;
import com.telmezo.ams.util.IOUtils;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ParamCrypt;
import com.telmezo.ams.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RemoteGateway {
	
	public static String HOST = AmsApplication.getSetting("gateway.host", "gateway.example");
	public static String PORT = AmsApplication.getSetting("gateway.port", "8080");
	public static final String CONTEXT_PATH = "app";
	public static final String CONTENT_SHARING_HOST = "content.example";
	public static final String CONTENT_SERVER = HOST + ":" + PORT;
	public static final String AD_SERVER = HOST + ":" + PORT;
	
	public static final int DEFAULT_TIMEOUT = 3000;
	
	public static String gatewayIp = null;

	/** The gateway of the later version's requests, host:port without a scheme. */
	public static String appServer = HOST + ":" + PORT;
	public static String appServerPort = PORT;
	/** The server of streams handed to TVs and of the ads (/r/GetAd), host:port without a scheme. */
	public static String streamServer = HOST + ":" + PORT;
	public static String streamServerPort = PORT;
	/** The gateway session id (header IMS-SESS-ID of the session start); "-1" while there is none. */
	public static volatile String gwSessionId = "-1";

	/** The timeout of doGetRequest / doPostRequest when they are given -1. */
	public static final int REQUEST_TIMEOUT = 15000;
	private static final String LAST_CHANNEL_PREF = "GW_LAST_CHANNEL_ID";
	private static final String TAG = "IMS:RemoteGateway";
	/** Runs the reports in call order off the callers' threads. */
	private static final ExecutorService reports = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "GatewayReports");
			t.setDaemon(true);
			return t;
		}
	});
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
		public final static String REPORT_PLAYBACK_EVENT = "p";
		public final static String REPORT_VAST_REQUEST = "V";
		public final static String REPORT_SCREEN = "v";
		public final static String GET_PRODUCTS = "o";
		public final static String START_PURCHASE = "b";
		public final static String END_PURCHASE = "e";
		public final static String GET_FIRST_TIME_CONTENT = "f";
		public final static String INVITE_FRIEND = "i";
		public final static String LOGOUT = "q";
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
		public final static String CHANNEL_ID = "K";
		public final static String SUB_ACTION = "W";
		public final static String DEVICE_UDN = "J";
		public final static String AD_REQUEST = "G";
		public final static String VIEW_COUNT = "O";
		public final static String FINAL_URL = "Q";
		public final static String KIDS_MODE = "Z";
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
			// The timeout bounds both connecting and reading.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			
			try {
				if (postData != null) {
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					
					// The body must be written before getInputStream, which sends the request.
					OutputStream os = conn.getOutputStream();
					try {
						os.write(postData);
					} finally {
						os.close();
					}
				} else {
					conn.setRequestMethod("GET");
				}
				// The response body is discarded, but getInputStream still throws IOException on an
				// HTTP error status.
				InputStream is = conn.getInputStream();
				is.close();	
			} finally {
				conn.disconnect();
			}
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
	
	/**
	 * Reports that the item's direct link plays on the phone (device type "1"); sent off the
	 * calling thread.
	 */
	public static void reportPlayback(final ControllerItem controlItem) {
		reports.execute(new Runnable() {
			public void run() {
				reportPlayback(controlItem, "1");
			}
		});
	}

	/**
	 * Settings the gateway sends with the channel configuration (the "config" object of action C
	 * with API version 2, see ContentManager.reloadContent). Each key of that object is the name
	 * of a field here.
	 */
	public static class Config {

		public enum DevicePopupOption {
			SIMPLE
		}

		public enum TVWizardPosition {
			BEFORE_REGISTRATION_INTRO, AFTER_REGISTRATION_INTRO
		}

		public static boolean askLogin = false;
		/** The channel to open at start; -1 for none. */
		public static int startChannelId = -1;
		/** Link token of the home list. */
		public static String homeLink = null;
		public static boolean openChannelsListOnStart = false;
		/** URL-encoded. */
		public static String searchHintText = null;
		public static boolean kidsModeEnabled = false;
		/** null: the usual device popup. */
		public static DevicePopupOption devicePopup = null;
		public static boolean dontPlayWelcomeImage = false;
		public static String regIntroSlogan = null;
		public static String signupPushToActionText = null;
		/** null: the user guide shows no TV wizard. */
		public static TVWizardPosition showTVWizardInFTUGPosition = null;
		public static boolean skipLogin = false;
		public static int numTimesToShowFTUG = 0;
		public static boolean showWdywtsScreen = false;

		/**
		 * Sets each field that a key of json names: booleans, numbers, text (JSON null gives null)
		 * and the enums by constant name in any case ("simple"). Other keys, and values that do not
		 * convert, are skipped; fields without a key keep their value. A null json changes
		 * nothing.
		 */
		public static void load(JSONObject json) {
			if (json == null) {
				return;
			}
			for (Field field : Config.class.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				String name = field.getName();
				if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || !json.has(name)) {
					continue;
				}
				try {
					Class<?> type = field.getType();
					if (type == boolean.class) {
						field.setBoolean(null, json.getBoolean(name));
					} else if (type == int.class) {
						field.setInt(null, json.getInt(name));
					} else if (json.isNull(name)) {
						field.set(null, null);
					} else if (type == String.class) {
						field.set(null, json.getString(name));
					} else if (type.isEnum()) {
						field.set(null, enumConstant(type, json.getString(name)));
					}
				} catch (Exception e) {
					Log.w(TAG, "Config value " + name + " not taken.", e);
				}
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static Object enumConstant(Class type, String name) {
			return Enum.valueOf(type, name.toUpperCase(Locale.US));
		}
	}

	/**
	 * GET baseUrl + the parameters' token + ext ("http://host:port/app/" and ".info").
	 *
	 * @param timeoutMs connect and read timeout; -1 for REQUEST_TIMEOUT
	 * @return the status, headers and body, also of error statuses (4xx, 5xx)
	 * @throws IOException when no answer arrives
	 */
	public static FlippsHttpResponse doGetRequest(String baseUrl, String ext, AmsProperties p, int timeoutMs) throws IOException {
		return doGetRequest(baseUrl, ext, ParamCrypt.encrypt(p), timeoutMs);
	}

	/**
	 * GET baseUrl + linkToken + ext, for link tokens the gateway handed out (or
	 * AmsProperties.toString()); otherwise as the method above.
	 */
	public static FlippsHttpResponse doGetRequest(String baseUrl, String ext, String linkToken, int timeoutMs) throws IOException {
		return request(baseUrl + linkToken + ext, null, true, timeoutMs);
	}

	/**
	 * POSTs the form body ("username=...&password=...", UTF-8) to baseUrl + the parameters' token +
	 * ext, with the default timeout; redirects are followed only when asked.
	 */
	public static FlippsHttpResponse doPostRequest(String baseUrl, String ext, AmsProperties p, String formBody, boolean followRedirects) throws IOException {
		return request(baseUrl + ParamCrypt.encrypt(p) + ext, formBody, followRedirects, -1);
	}

	private static FlippsHttpResponse request(String url, String formBody, boolean followRedirects, int timeoutMs) throws IOException {
		int timeout = timeoutMs < 0 ? REQUEST_TIMEOUT : timeoutMs;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setInstanceFollowRedirects(followRedirects);
			if (formBody != null) {
				byte[] data = formBody.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream os = conn.getOutputStream();
				try {
					os.write(data);
				} finally {
					os.close();
				}
			}
			FlippsHttpResponse response = new FlippsHttpResponse();
			int code = conn.getResponseCode();
			response.setHttpCode(code);
			response.setHeaders(conn.getHeaderFields());
			// error statuses carry their body in the error stream
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				response.setBody(IOUtils.readStreamAsByte(in));
			}
			return response;
		} finally {
			conn.disconnect();
		}
	}

	/** The gateway's base URL, http://host:port/app/. */
	public static String appBase() {
		return "http://" + appServer + "/" + CONTEXT_PATH + "/";
	}

	/**
	 * Sends the report on the reports thread, in call order, so that callers on the UI thread do not
	 * wait; failures are logged.
	 */
	private static void sendLater(final AmsProperties p, final String extension) {
		reports.execute(new Runnable() {
			public void run() {
				try {
					send(p, null, DEFAULT_TIMEOUT, extension);
				} catch (Exception e) {
					Log.w(TAG, "Could not send action " + p.getProperty(Parameter.ACTION) + ".", e);
				}
			}
		});
	}

	/**
	 * Reports a playback that does not pass through the gateway (cast URL, HLS link, Roku...): the
	 * played URL (the trailer's for trailers), the item and channel ids and the device.
	 */
	public static void reportPlayback(FeedItem item, com.telmezo.ams.service.data.Channel channel, Device device, boolean isTrailer) {
		FeedItem played = isTrailer && item.getTrailer() != null ? item.getTrailer() : item;
		AmsProperties params = playbackParams(played.getUrl(), device, channel);
		params.setProperty(Parameter.CHANNEL_ID, item.getChannelId());
		params.setProperty(Parameter.EXTRA_DATA, item.getId());
		if (isTrailer) {
			params.setProperty(Parameter.CHANNEL, "trailer");
		} else if (item.getChannelId() == 0) {
			params.setProperty(Parameter.CHANNEL, "unknown");
		}
		sendLater(params, "mp4");
	}

	/**
	 * Reports the playback of a URL on the device; channel may be null when it is not known.
	 */
	public static void reportPlayback(String url, Device device, com.telmezo.ams.service.data.Channel channel) {
		sendLater(playbackParams(url, device, channel), "mp4");
	}

	private static AmsProperties playbackParams(String url, Device device, com.telmezo.ams.service.data.Channel channel) {
		AmsProperties params = AmsProperties.getInstance(Action.REPORT_PLAYBACK);
		params.setProperty(Parameter.URL, url);
		if (device != null) {
			params.setProperty(Parameter.DEVICE_ID, device.getAmsDeviceId());
			params.setProperty(Parameter.DEVICE_TYPE, device.getDeviceType());
		}
		if (channel != null) {
			params.setProperty(Parameter.CHANNEL_ID, channel.getChannelId());
		}
		return params;
	}

	/**
	 * Reports a playback event ("Initiate"...) of the item on the renderer with this UDN.
	 */
	public static void reportPlaybackEvent(FeedItem item, String udn, String event, String details, boolean adRequest) {
		AmsProperties params = AmsProperties.getInstance(Action.REPORT_PLAYBACK_EVENT);
		params.setProperty(Parameter.SUB_ACTION, event);
		params.setProperty(Parameter.URL, item.getId());
		params.setProperty(Parameter.CHANNEL_ID, item.getChannelId());
		params.setProperty(Parameter.DEVICE_UDN, udn);
		params.setProperty(Parameter.EXTRA_DATA, details);
		params.setProperty(Parameter.AD_REQUEST, adRequest ? "1" : "0");
		sendLater(params, "info");
	}

	/**
	 * Tells the gateway of a renderer found in this session (action D): its AMS id, names and
	 * model, and from its SSDP answer the User-Agent and the X-AV-* headers.
	 */
	public static void notifyDeviceAdded(Device device) {
		AmsProperties params = AmsProperties.getInstance(Action.DEVICE_DISCOVERY);
		params.setProperty(Parameter.DEVICE_ID, device.getAmsDeviceId());
		params.setProperty(Parameter.DEVICE_NAME, device.getFriendlyName());
		params.setProperty(Parameter.DEVICE_TYPE, device.getDeviceType());
		params.setProperty(Parameter.DEVICE_MANUFACTURER, device.getManufacturer());
		params.setProperty(Parameter.DEVICE_MODEL_NAME, device.getModelName());
		params.setProperty(Parameter.DEVICE_MODEL_NUMBER, device.getModelNumber());
		if (device.getSSDPPacket() != null) {
			java.net.DatagramPacket packet = device.getSSDPPacket();
			String extendedInfo = "";
			try {
				BufferedReader reader = new BufferedReader(new StringReader(
						new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8")));
				String line = reader.readLine(); // the status or request line
				while ((line = reader.readLine()) != null && line.length() > 0) {
					int colon = line.indexOf(':');
					if (colon <= 0) {
						continue;
					}
					String name = line.substring(0, colon).trim();
					String value = line.substring(colon + 1).trim();
					if (name.equalsIgnoreCase("User-Agent")) {
						params.setProperty(Parameter.DEVICE_USER_AGENT, value);
					} else if (name.toLowerCase(Locale.US).startsWith("x-av-")) {
						extendedInfo += name + ": " + value + " ";
					}
				}
			} catch (IOException e) {
				Log.w(TAG, "Could not read the SSDP answer of " + device.getFriendlyName(), e);
			}
			params.setProperty(Parameter.DEVICE_X_INFO, extendedInfo);
		}
		sendLater(params, "info");
	}

	/**
	 * Reports one ad look-up: whether an ad server was asked (attemptMade) and answered with ads
	 * (adsReturned), sent as "none", "empty" or "filled", and the first and last VAST URLs.
	 */
	public static void reportVASTRequest(int channelId, int viewCount, String contentId, boolean attemptMade,
			boolean adsReturned, int did, String originalUrl, String finalUrl) {
		AmsProperties params = AmsProperties.getInstance(Action.REPORT_VAST_REQUEST);
		params.setProperty(Parameter.CHANNEL_ID, channelId);
		params.setProperty(Parameter.VIEW_COUNT, viewCount);
		params.setProperty(Parameter.EXTRA_DATA, contentId);
		params.setProperty(Parameter.SUB_ACTION, adsReturned ? "filled" : attemptMade ? "empty" : "none");
		params.setProperty(Parameter.DEVICE_ID, did);
		params.setProperty(Parameter.URL, originalUrl);
		params.setProperty(Parameter.FINAL_URL, finalUrl);
		sendLater(params, "info");
	}

	/** The status of a purchase call whose answer did not arrive (billing's SERVICE_UNAVAILABLE). */
	private static final int STATUS_NO_ANSWER = 2;

	/**
	 * Asks the gateway to allow buying sku for the item; status 0 allows it.
	 */
	public static StatusResponse startPurchase(String sku, String itemId) {
		AmsProperties params = AmsProperties.getInstance(Action.START_PURCHASE);
		params.setProperty(Parameter.EXTRA_DATA, sku);
		params.setProperty(Parameter.URL, itemId);
		return purchaseCall(params, null);
	}

	/**
	 * Ends a purchase: with the store's signature and purchase data, or with the failure text and
	 * a null payload. Status 0 = taken, -1 = refused for good; other codes are worth a retry.
	 */
	public static StatusResponse endPurchase(String sku, String itemId, String signature, String payload) {
		AmsProperties params = AmsProperties.getInstance(Action.END_PURCHASE);
		params.setProperty(Parameter.EXTRA_DATA, sku);
		params.setProperty(Parameter.URL, itemId);
		try {
			String body = "signature=" + URLEncoder.encode(signature == null ? "" : signature, "UTF-8");
			if (payload != null) {
				body += "&payload=" + URLEncoder.encode(payload, "UTF-8");
			}
			return purchaseCall(params, body);
		} catch (IOException e) {
			return new StatusResponse(STATUS_NO_ANSWER, e.toString());
		}
	}

	/**
	 * The answer is JSON {"statusCode": n, "message": "..."}.
	 */
	private static StatusResponse purchaseCall(AmsProperties params, String formBody) {
		try {
			FlippsHttpResponse response = formBody == null ? doGetRequest(appBase(), ".info", params, -1)
					: doPostRequest(appBase(), ".info", params, formBody, false);
			if (response.getHttpCode() != HttpURLConnection.HTTP_OK) {
				return new StatusResponse(STATUS_NO_ANSWER, "Gateway answered HTTP " + response.getHttpCode());
			}
			JSONObject json = new JSONObject(new String(response.getBody(), "UTF-8"));
			return new StatusResponse(json.getInt("statusCode"), json.optString("message", null));
		} catch (Exception e) {
			Log.w(TAG, "Purchase call " + params.getProperty(Parameter.ACTION) + " failed.", e);
			return new StatusResponse(STATUS_NO_ANSWER, e.toString());
		}
	}

	/**
	 * The products the gateway sells, by SKU, each with its properties (isRental, validityDays);
	 * null when the gateway cannot be asked.
	 */
	public static Map<String, JSONObject> getProductsForSale() {
		try {
			FlippsHttpResponse response = doGetRequest(appBase(), ".info", AmsProperties.getInstance(Action.GET_PRODUCTS), -1);
			if (response.getHttpCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			JSONArray products = new JSONObject(new String(response.getBody(), "UTF-8")).getJSONArray("products");
			Map<String, JSONObject> result = new HashMap<String, JSONObject>();
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				result.put(product.getString("sku"), product);
			}
			return result;
		} catch (Exception e) {
			Log.w(TAG, "Could not get the products for sale.", e);
			return null;
		}
	}

	public static void reportScreen(String screen) {
		reportScreen(screen, null);
	}

	/**
	 * Reports a screen shown, with the link token of its list when it shows one.
	 */
	public static void reportScreen(String screen, String link) {
		AmsProperties params = AmsProperties.getInstance(Action.REPORT_SCREEN);
		params.setProperty(Parameter.EXTRA_DATA, screen);
		params.setProperty(Parameter.URL, link);
		sendLater(params, "info");
	}

	/**
	 * The content offered on the user guide's first run, a JSON array of {title, icon_url,
	 * description, link}; "[]" when it cannot be had. Makes a network request.
	 */
	public static String getFirstTimeContent(Context context) {
		AmsProperties params = AmsProperties.getInstance(Action.GET_FIRST_TIME_CONTENT);
		params.setProperty(Parameter.USER_ID, getUserId(context));
		try {
			FlippsHttpResponse response = doGetRequest(appBase(), ".info", params, -1);
			if (response.getHttpCode() == HttpURLConnection.HTTP_OK && response.getBody().length > 0) {
				return new String(ParamCrypt.getInstance().decompress(response.getBody()), "UTF-8");
			}
		} catch (IOException e) {
			Log.w(TAG, "Could not get the first time content.", e);
		}
		return "[]";
	}

	/**
	 * Ends the gateway session, if any, and starts a new one (action S) carrying the kids mode of
	 * Config.kidsModeEnabled. Afterwards gwSessionId (and UPnP.gwSessionId) holds the new id, or
	 * "-1" when none was given. Makes network requests.
	 */
	public static void restartSession(Context context) {
		if (!"-1".equals(gwSessionId)) {
			try {
				send(AmsProperties.getInstance(Action.END_SESSION));
			} catch (IOException e) {
				Log.w(TAG, "Could not end session " + gwSessionId, e);
			}
		}
		String sessionId = "-1";
		try {
			AmsProperties params = AmsProperties.getInstance(Action.START_SESSION);
			params.remove(Parameter.SESS_ID);
			params.setProperty(Parameter.SID, UPnP.createSessionId());
			params.setProperty(Parameter.OS, "Android");
			String userId = getUserId(context);
			params.setProperty(Parameter.HANDSET_ID, userId);
			params.setProperty(Parameter.USER_ID, userId);
			try {
				TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				params.setProperty(Parameter.OPERATOR, telephony.getSimOperator());
				params.setProperty(Parameter.VISITED_OPERATOR, telephony.getNetworkOperator());
			} catch (Exception e) {
				// no telephony
			}
			params.setProperty(Parameter.PHONE_MANUFACTURER, Build.MANUFACTURER);
			params.setProperty(Parameter.PHONE_MODEL, Build.MODEL);
			params.setProperty(Parameter.FIRMWARE_VERSION, Build.VERSION.RELEASE);
			params.setProperty(Parameter.KIDS_MODE, Config.kidsModeEnabled ? "1" : "0");
			int lastChannelId = getSavedLastChannelId(context);
			if (lastChannelId != -1) {
				params.setProperty(Parameter.CHANNEL_ID, lastChannelId);
			}
			FlippsHttpResponse response = doGetRequest(appBase(), ".info", params, -1);
			String id = response.getHeader(Headers.SESSION_ID);
			if (response.getHttpCode() == HttpURLConnection.HTTP_OK && id != null && id.length() > 0) {
				sessionId = id;
			}
		} catch (IOException e) {
			Log.w(TAG, "Could not start a gateway session.", e);
		}
		gwSessionId = sessionId;
		UPnP.gwSessionId = sessionId;
		if (!"-1".equals(sessionId)) {
			// the service tells its session listeners and reports the known devices again
			try {
				AmsApplication.getApplication().setGWSessionId(sessionId);
			} catch (Exception e) {
				Log.w(TAG, "Could not pass the session to the service.", e);
			}
		}
	}

	/**
	 * Tells the gateway that the user invited a friend over the channel ("fb", "email").
	 */
	public static void sendInviteAFriend(String channel) {
		AmsProperties params = AmsProperties.getInstance(Action.INVITE_FRIEND);
		params.setProperty(Parameter.SHARE_CHANNEL, channel);
		sendLater(params, "info");
	}

	/**
	 * Tells the gateway that the user logged out.
	 */
	public static void sendLogout() {
		sendLater(AmsProperties.getInstance(Action.LOGOUT), "info");
	}

	/**
	 * The id by which the gateway knows this installation (its user id "k": the MD5 of the Wi-Fi
	 * MAC address); null when there is none.
	 */
	public static String getAppId() {
		return getUserId(AmsApplication.getContext());
	}

	private static String getUserId(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return StringUtil.md5(wifi.getConnectionInfo().getMacAddress());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Keeps the channel last opened; the next session start and channel configuration ask the
	 * gateway to start there.
	 */
	public static void saveLastChannelId(Context context, com.telmezo.ams.service.data.Channel channel) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(LAST_CHANNEL_PREF, channel.getChannelId()).commit();
	}

	public static void clearSavedLastChannel(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(LAST_CHANNEL_PREF).commit();
	}

	/**
	 * The channel kept by saveLastChannelId, -1 for none.
	 */
	static int getSavedLastChannelId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(LAST_CHANNEL_PREF, -1);
	}
}
