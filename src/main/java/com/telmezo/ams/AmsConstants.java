/*
 * Compile-time constants shared across the application: service URLs, local directory and remote
 * source names, cache sizing numbers, the SSDP notification interval, notification ids, request
 * codes for launched screens, channel codes and the keys of intent extras. Only values are defined
 * here, with no behavior.
 */
package com.telmezo.ams;

public class AmsConstants
{
	public static final String 	IMEDIASHARE_URL = "http://imediashare.vendor.example";
	public static final String	IMEDIASHARE_QUICKSTART_URL = "http://www.vendor.example/ims/quick_start.html";

	public static final String	IMEDIASHARE_EMPTY_IFACE_ADDRESS = "bus";

	public static final String	LOCAL_IMAGES_DIRECTORY = "Images";
	public static final String	LOCAL_VIDEOS_DIRECTORY = "Videos";
	public static final String	LOCAL_AUDIO_DIRECTORY = "Audio";

	public static final String REMOTE_IMAGES_FACEBOOK = "Facebook";
	public static final String REMOTE_IMAGES_PICASA = "Picasa";
	public static final String REMOTE_IMAGES_FLICKR = "Flickr";

	public static final String	IMEDIASHARE_THUMBNAIL_BUS = "imediasare-thumbnail-bus";
	/**
	 * This is an absolute path on external storage, used as the name says for cache files.
	 */
	public static final String	IMEDIASHARE_FALLBACK_CACHE_DIR = "/sdcard/.aMediaShare/cache";
	
	public static final int 	CACHE_MIN_SIZE = 20;

	public static final int 	CACHE_MAX_SIZE = 50;

	public static final int 	CACHE_TOLLERANCE = 5;

	public static final int SSDP_NOTIFY_INTERVAL = 5000;

	public final static int CHANNEL_TYPE_DEFAULT = 0;

	public final static int CHANNEL_TYPE_MOVIE = 1;

	/**
	 * The ids differ from each other, so the two notifications do not replace one another.
	 */
	public static class NotificationId
	{
		public static final int SERVER_RUNNING = 1;

		public static final int PENDING_SHARES = 2;
	}

	/**
	 * The codes are distinct, so a result handler that compares against them can tell the requests
	 * apart.
	 */
	public static class RequestCodes
	{
		public static final int TROUBLESHOOTING_GUIDE = 1001;
		public static final int WIBI_LOGIN = 1002;
		public static final int WIBI_SETTINGS = 1003;
		public static final int PICASA_LOGIN = 1004;
		public static final int PICASA_SETTINGS = 1005;
		public static final int PLAY_ON_MY_PHONE = 10100;
	}

	public static class Channels
	{
		/**
		 * These short codes are the channel values, not display titles.
		 */
		public static final String YOUTUBE = "yt";
		public static final String VIMEO = "vim";
		public static final String DAILY_MOTION = "dm";
	}

	/**
	 * Every key is prefixed with the package name, so these extras do not clash with keys that
	 * other components put in the same Intent.
	 */
	public static class Extra
	{
		public static final String DEVICE_NAME = "com.telmezo.ams.deviceName";
		public static final String DEVICE_ICON = "com.telmezo.ams.deviceIcon";
		public static final String DEVICE_UDN = "com.telmezo.ams.deviceUDN";
		public static final String CHANNEL = "com.telmezo.ams.channel";
		public static final String CONTAINER_ID = "com.telmezo.ams.containerId";
		public static final String ROOT_ID = "com.telmezo.ams.rootId";
		public static final String QUERY = "com.telmezo.ams.query";
		public static final String CONTENT_TYPE = "com.telmezo.ams.contentType";
		public static final String CHANNEL_TITLE = "com.telmezo.ams.channelTitle";
		public static final String SUPPORTS_SEARCH = "com.telmezo.ams.supportsSearch";
		public static final String ITEM_ID = "com.telmezo.ams.itemId";
		public static final String ITEM_POSITION = "com.telmezo.ams.itemPosition";
		/**
		 * The string value ends in "resumeController" rather than matching the constant's name,
		 * and that string is what senders and receivers must agree on.
		 */
		public static final String START_FROM_NOW_PLAYING = "com.telmezo.ams.resumeController";
		public static final String SEARCH_RESULT = "com.telmezo.ams.isSearchResult";
		public static final String SINGLE_ITEM = "com.telmezo.ams.singleItem";
		public static final String WIBI_SUBSCRIPTION_STATUS = "com.telmezo.ams.wibiValidSubscription";
		public static final String MY_PHONE = "com.telmezo.ams.myPhone";
	}
}
