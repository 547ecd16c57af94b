/*
 * Drives a Roku device over HTTP POST requests built from its control URL. play, playAd and
 * playWelcomeMessage encode a media URL and the device host into a query for a channel id and send
 * it as an input request; stop, pause and resume send fixed commands. Playback state is never read
 * from the device: each command records it in a static string that getPositionInfo reports.
 * Volume, seek and protocol info return -1, false or null.
 */
package com.telmezo.ams.service.device;

import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import org.cybergarage.http.HTTPStatus;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.data.AdItem;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.upnp.RokuDevice;
import com.telmezo.ams.util.Duration;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class RokuAdapter implements DeviceAdapter {

	private static final String TAG = RokuAdapter.class.getSimpleName();
	/**
	 * Static, so one value is shared by every instance and every device. It takes the values
	 * STOPPED, TRANSITIONING, PLAYING and PAUSED_PLAYBACK.
	 */
	private static String currentStatus = "STOPPED";

	@Override
	public String play(final Device dev, final FeedItem item, int mode, final boolean isTrailer) {
		Log.e(TAG, "Start playing...");
		// Clean from a previous playback
		this.stop(dev);

		String result = null;
		currentStatus = "TRANSITIONING";
		String channelRokuAppId = "15985";
		String host = ((RokuDevice) dev).getHost();
 
		String action = "input";
		String contentType = item.getContentType();
		String type = contentType;
		if (type.contains("/")) {
			type = type.substring(type.indexOf("/") + 1);
		}
		String format = "hls";

		String url;
		final boolean isTrailerCopy = isTrailer;
		final FeedItem itemCopy = item;
		final Device devCopy = dev;
		// Picks the media URL. Images always go through DIDLUtil with "G". Otherwise a cast URL
		// wins, then a direct link containing .m3u8 in any letter case, and else DIDLUtil with
		// "8".
		if (contentType.contains("image")) {
			url = DIDLUtil.generateDIDL(item, dev, isTrailer, "G").getAvTransportURI();
		}
		else if (item.getCastUrl() != null) {
			url = item.getCastUrl();
			// Reporting runs on its own thread so its lookups and network calls do not delay the
			// play command; any failure there is dropped.
			new Thread() {
				@Override
				public void run() {
					try {
						Channel channel = AmsApplication.getApplication().getSharingService().getOriginalChannel(itemCopy);
						RemoteGateway.reportPlayback(itemCopy, channel, devCopy, isTrailerCopy);
					}
					catch (Exception ex) {}
				}
			}.start();
		}
		else if ((item.getDirectLink() != null) &&
			 item.getDirectLink().toLowerCase().contains(".m3u8")) {
			url = item.getDirectLink();
		}
		else {
			url = DIDLUtil.generateDIDL(item, dev, isTrailer, "8").getAvTransportURI();
		}

		try {
			String channelURL = null;
			// t=p, t=v and t=a select image, video or audio. A content type matching none of these
			// leaves channelURL null, so the command ends at the bare action. A null title,
			// description or thumbnail URL makes URLEncoder throw into the catch.
			if (contentType.contains("image")) {
				channelURL = String.format("%s?t=p&u=%s&h=%s&tr=crossfade", channelRokuAppId, URLEncoder.encode(url, "UTF-8"), URLEncoder.encode(host, "UTF-8"));
			}
			else if (contentType.contains("video")) {
				channelURL = String.format("%s?t=v&u=%s&k=(null)&h=%s&videoName=%s&videoFormat=%s", channelRokuAppId, URLEncoder.encode(url, "UTF-8"), URLEncoder.encode(host, "UTF-8"), URLEncoder.encode(item.getTitle(), "UTF-8"),
						URLEncoder.encode(format, "UTF-8"));
			}
			else if (contentType.contains("audio")) {
				channelURL = String.format("%s?t=a&u=%s&k=(null)&h=%s&songname=%s&artistname=%s&songformat=%s&albumarturl=%s", channelRokuAppId, URLEncoder.encode(url, "UTF-8"), URLEncoder.encode(host, "UTF-8"), URLEncoder.encode(
						item.getTitle(), "UTF-8"), URLEncoder.encode(item.getDescription(), "UTF-8"), URLEncoder.encode(format, "UTF-8"), URLEncoder.encode(item.getThumbnailUrl(), "UTF-8"));
			}
			String command = this.requestURL((RokuDevice) dev, action, channelURL);
			boolean success = this.sendCommand(command, "POST");
			
			Log.e(TAG,"Result of sending play command is: " + success);
			
			currentStatus = "PLAYING";
		}
		catch (Exception ex) {
			Log.e(TAG, "Playing failed.", ex);
			currentStatus = "STOPPED";
			result = AmsApplication.getApplication().getString(R.string.lstr_player_error_message);
		}

		return result;
	}
	
	
	@Override
	public boolean playAd(AdItem adItem, Device dev) {
		String channelRokuAppId = "15985";
		String host = ((RokuDevice) dev).getHost();
 
		String action = "input";
		String contentType = "video/mp4";
		String type = contentType;
		if (type.contains("/")) {
			type = type.substring(type.indexOf("/") + 1);
		}

		boolean success = false;

		
		try {
			String url = DIDLUtil.generateAdDIDL(adItem, dev).getAvTransportURI();
			// The subtype of "video/mp4" gives videoFormat=mp4, and the video name is fixed to
			// "Advertisement".
			String channelURL = String.format("%s?t=v&u=%s&k=(null)&h=%s&videoName=%s&videoFormat=%s", channelRokuAppId, URLEncoder.encode(url, "UTF-8"), URLEncoder.encode(host, "UTF-8"), URLEncoder.encode("Advertisement", "UTF-8"),
					URLEncoder.encode(type, "UTF-8"));
						
			
			String command = this.requestURL((RokuDevice) dev, action, channelURL);
			currentStatus = "PLAYING";
			// Any exception before or during the send, such as from DIDLUtil, yields false.
			success = this.sendCommand(command, "POST");
			
		}
		catch (Exception ex) {
			success = false;
		}
				
		return success;
	  
	  
	}
	

	@Override
	public boolean stop(Device dev) {
		String action = null;
		String roku_init = "input?a=sto";
		String command = this.requestURL((RokuDevice) dev, action, roku_init);
		currentStatus = "STOPPED";
		boolean result = this.sendCommand(command, "POST");
		try {
			Thread.sleep(1000);
		}
		catch (Exception ex) {
		}
		return result;
	}

	@Override
	public boolean pause(Device dev) {
		String roku_play = "Play";
		String action = "keypress";
		String command = this.requestURL((RokuDevice) dev, action, roku_play);
		currentStatus = "PAUSED_PLAYBACK";
		boolean result = this.sendCommand(command, "POST");
		return result;
	}

	@Override
	public boolean resume(Device dev) {
		String roku_play = "Play";
		String action = "keypress";
		String command = this.requestURL((RokuDevice) dev, action, roku_play);
		currentStatus = "PLAYING";
		boolean result = this.sendCommand(command, "POST");
		return result;
	}

	@Override
	public int getVolume(Device device) {
		return -1;
	}

	@Override
	public int setVolume(Device device, int volume) {
		return -1;
	}

	@Override
	public PositionInfo getPositionInfo(Device dev, int currentPosition) {
		PositionInfo result = new PositionInfo();
		result.setRelTime(Duration.format(0, true));
		
		result.setCurrentTransportState(currentStatus);
		
		return result;
	}

	@Override
	public boolean seek(Device dev, int seconds) {
		return false;
	}

	@Override
	public String getProtocolInfo(Device dev) {
		return null;
	}

	@Override
	public boolean playWelcomeMessage(Device dev) {
		String channelRokuAppId = "15985";
		String host = ((RokuDevice) dev).getHost();
		String action = "input";
		String contentType = "image/jpeg";
		String type = contentType;
		if (type.contains("/")) {
			type = type.substring(type.indexOf("/") + 1);
		}
		String command = null;
		String url = DIDLUtil.generateWelcomeDIDL(dev).getAvTransportURI();
		boolean result = false;

		try {
			String channelURL = String.format("%s?t=p&u=%s&h=%s&tr=crossfade", channelRokuAppId, URLEncoder.encode(url, "UTF-8"), URLEncoder.encode(host, "UTF-8"));
			command = this.requestURL((RokuDevice) dev, action, channelURL);
			result = this.sendCommand(command, "POST");
		}
		catch (Exception ex) {
		}

		return result;
	}

	/**
	 * Appends action directly to the control URL, then "/" and the parameter; either may be null
	 * and is then skipped. With action null, as in stop, the result is the control URL +
	 * "/input?a=sto".
	 */
	private String requestURL(RokuDevice dev, String action, String parameter) {

		StringBuilder sb = new StringBuilder();
		sb.append(dev.getControlUrl());
		if (action != null) {
			sb.append(action);
		}
		if (parameter != null) {
			sb.append("/").append(parameter);
		}
		return sb.toString();
	}

	/**
	 * getResponseCode sends the request and waits for the reply, and later calls return the same
	 * stored code. No body is written, and the connection is disconnected in finally. Any
	 * exception gives false.
	 */
	private boolean sendCommand(String url, String method) {
		boolean result = false;	
		
		HttpURLConnection con = null;
		try {
			Log.e(TAG,"Sending command: URI: " + url + " / Method: " + method);
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod(method);
			Log.e(TAG,"Send command reponse code: " + con.getResponseCode());
			result = HTTPStatus.isSuccessful(con.getResponseCode());
			Log.e(TAG,"Command is successful: " + result);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG,"Problem sending command: URI: " + url + " / Method: " + method,ex);
			result = false;
			
			Log.e(TAG,"There was an exception during sending a command so return false.");
		}
		finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}
	
	@Override
	public boolean supportsLinear() {
		return false;
	}

}
