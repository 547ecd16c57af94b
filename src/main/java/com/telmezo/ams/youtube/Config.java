package com.telmezo.ams.youtube;

/**
 * YouTube playback settings that the gateway sends with the session (header IMS-YT-DS).
 */
public class Config {

	/** When set, YouTube items of channel 1 stream through the local proxy's /direct path. */
	public static boolean directStreaming = false;
}
