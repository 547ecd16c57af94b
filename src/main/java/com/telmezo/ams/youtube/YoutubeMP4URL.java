package com.telmezo.ams.youtube;

/**
 * A direct MP4 address of a YouTube video and the user agent it must be fetched with.
 */
public class YoutubeMP4URL {

	private final String url;

	private final String userAgent;

	public YoutubeMP4URL(String url, String userAgent) {
		this.url = url;
		this.userAgent = userAgent;
	}

	public String getUrl() {
		return url;
	}

	public String getUserAgent() {
		return userAgent;
	}
}
