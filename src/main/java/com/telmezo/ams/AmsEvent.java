/*
 * Integer event codes passed to the status and event listeners. The codes from 4 to 4096 are
 * distinct single bits. The message types 1001 and 1004 are not single bits. The SharingError
 * values 0 to 2 reuse the numbers of the server start and stop codes, so those can only be told
 * apart by context.
 */
package com.telmezo.ams;

/**
 *  Generic Ams event
 */
public class AmsEvent
{

	public static final int AMS_EVENT_MESSAGE_T = 1001;

	public static final int AMS_PROGRESS_MESSAGE_T = 1004;

	/**
	 * AmsApplication sends this code when the sharing service binder arrives, and
	 * EVENT_SERVICE_DISCONNECTED when it is lost.
	 */
	public static final int EVENT_SERVICE_CONNECTED = 256;

	public static final int EVENT_SERVICE_DISCONNECTED = 512;
	
	public static final int EVENT_MEDIA_SERVER_CREATED = 2048;
	
	public static final int WIFI_CONNECTIVITY_AVAILABLE = 4;

	public static final int WIFI_CONNECTIVITY_UNAVAILABLE = 8;

	public static final int WIFI_STATE_DISABLING = 16;

	public static final int WIFI_STATE_ENABLING = 32;

	public static final int WIFI_STATE_AP_CHANGED = 64;

	/**
	 * Sharing server events
	 */
	public static final int SERVER_START_SUCCEEDED = 0;

	public static final int SERVER_STOP_SUCCEEDED = 1;

	public static final int SHARING_OPERATION_FAILED = 1024;

	public class SharingError
	{
		public static final int GENERAL_ERROR = 0;
		public static final int START_FAILED = 1;
		public static final int STOP_FAILED = 2;
	}

	public static final int EVENT_DB_SANITIZED = 4096;
}
