package com.telmezo.ams.youtube;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.IOUtils;
import com.telmezo.ams.util.ParamCrypt;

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
		URL url = new URL("http://" + RemoteGateway.HOST + ":" + RemoteGateway.PORT + "/" + RemoteGateway.CONTEXT_PATH + "/" + ParamCrypt.encrypt(p) + ".info");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(RemoteGateway.DEFAULT_TIMEOUT);
		try {
			InputStream in = conn.getInputStream();
			String mp4 = IOUtils.readStream(in).trim();
			in.close();
			if (!mp4.startsWith("http")) {
				throw new IOException("no direct address for " + videoId);
			}
			return new YoutubeMP4URL(mp4, USER_AGENT);
		} finally {
			conn.disconnect();
		}
	}
}
