package com.telmezo.ams.youtube;

import java.io.IOException;

import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.FlippsHttpResponse;

/**
 * Resolves a YouTube video id to a direct MP4 address with the gateway's formulas (action Y).
 */
public class URLHelper {

	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0 Mobile Safari/537.36";

	/** When the gateway last changed its formulas (header IMS-FORMULAS-UPD of the session start). */
	public static long formulasLastUpdate = 0;

	public static YoutubeMP4URL build(String videoId) throws IOException {
		AmsProperties p = AmsProperties.getInstance(RemoteGateway.Action.GET_FORMULAS);
		p.setProperty(RemoteGateway.Parameter.URL, videoId);
		p.setProperty(RemoteGateway.Parameter.EXTRA_DATA, String.valueOf(formulasLastUpdate));
		FlippsHttpResponse response = RemoteGateway.doGetRequest(RemoteGateway.appBase(), ".info", p, RemoteGateway.DEFAULT_TIMEOUT);
		String mp4 = response.getBody() != null ? new String(response.getBody(), "UTF-8").trim() : "";
		if (response.getHttpCode() != 200 || !mp4.startsWith("http")) {
			throw new IOException("no direct address for " + videoId);
		}
		return new YoutubeMP4URL(mp4, USER_AGENT);
	}
}
