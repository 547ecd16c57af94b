package com.telmezo.ams.http;

/**
 * An HTTP request received by the media server. CyberLink's HTTP server creates plain
 * {@link org.cybergarage.http.HTTPRequest} objects; the media server copies each one into this
 * class (headers, content and socket, so {@link #post} still answers the client) to add the
 * header accessors the app uses.
 */
public class HTTPRequest extends org.cybergarage.http.HTTPRequest {

	public HTTPRequest(org.cybergarage.http.HTTPRequest request) {
		set(request);
	}

	/**
	 * The User-Agent header, or an empty string when the client sent none.
	 */
	public String getUserAgent() {
		return getHeaderValue("User-Agent");
	}
}
