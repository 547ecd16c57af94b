/*
 * Acts as a UPnP control point that finds media renderers and media servers, keeps them in
 * UDN-keyed maps, drives playback on renderers and browses servers into ControllerItem arrays.
 * deviceAdded loads each device's service descriptions, sets per-device playback flags, reports
 * the device to the sharing service and gives it a session id. That id is sent to the remote
 * gateway at once, or buffered until onSessionStarted while UPnP.gwSessionId is "-1". Each
 * playback method looks up a renderer by UDN, then sends a DeviceConnection command when
 * isAppleTV() is true, or posts an AVTransport or RenderingControl action on instance "0"
 * otherwise. Server browsing pages ContentDirectory Browse replies into ContentNode trees;
 * cancel() sets a flag that the paging loop checks and browseMediaServer clears.
 */
package com.telmezo.ams.upnp.av.controller;

import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.airplay.AppleTV;
import com.telmezo.ams.airplay.DeviceConnection;
import com.telmezo.ams.airplay.DeviceConnectionService;
import com.telmezo.ams.airplay.DeviceResponse;
import com.telmezo.ams.airplay.command.DeviceCommand;
import com.telmezo.ams.airplay.command.PlayCommand;
import com.telmezo.ams.airplay.command.PlayPhotoCommand;
import com.telmezo.ams.airplay.command.RateCommand;
import com.telmezo.ams.airplay.command.ScrubCommand;
import com.telmezo.ams.airplay.command.StopCommand;
import org.cybergarage.http.HTTPHeader;
import org.cybergarage.net.HostInterface;
import com.telmezo.ams.service.IMSServer;
import com.telmezo.ams.service.ParcelableDevice;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.SessionListener;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.audio.Album;
import com.telmezo.ams.service.audio.Audio;
import com.telmezo.ams.service.audio.AudioDirectory;
import com.telmezo.ams.service.photo.PhotoDirectory;
import com.telmezo.ams.service.remote.FeedItem;
import com.telmezo.ams.service.video.VideoDirectory;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import com.telmezo.ams.upnp.ControlPoint;
import com.telmezo.ams.upnp.device.Device;
import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.Service;
import com.telmezo.ams.upnp.UPnP;
import com.telmezo.ams.upnp.av.controller.server.BrowseAction;
import com.telmezo.ams.upnp.av.controller.server.BrowseResult;
import com.telmezo.ams.upnp.av.controller.server.BrowseResultNode;
import com.telmezo.ams.upnp.av.server.object.ContainerNode;
import com.telmezo.ams.upnp.av.server.object.ContentNode;
import com.telmezo.ams.upnp.av.server.object.ContentProperty;
import com.telmezo.ams.upnp.av.server.object.DIDLLite;
import com.telmezo.ams.upnp.av.server.object.RootNode;
import com.telmezo.ams.upnp.av.server.object.item.FileItemNode;
import com.telmezo.ams.upnp.av.server.object.item.FormatNode;
import com.telmezo.ams.upnp.av.server.object.item.ItemNode;
import com.telmezo.ams.upnp.av.server.object.item.RemoteItemNode;
import com.telmezo.ams.upnp.av.server.service.ContentDirectory;
import com.telmezo.ams.upnp.device.DeviceChangeListener;
import com.telmezo.ams.upnp.dlna.Resource;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.util.FileUtil;
import com.telmezo.ams.util.IOUtils;
import com.telmezo.ams.util.JSONUtils;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ParamCrypt;
import com.telmezo.ams.util.StringUtil;
import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class MediaController extends ControlPoint implements DeviceChangeListener,SessionListener {
	
	/**
	 * Values for the action argument of play(); only playToAppleTV reads them, choosing a slide
	 * transition for NEXT and PREVIOUS and no transition for DEFAULT or any other value.
	 */
	public static final int DEFAULT = 0;
	public static final int NEXT = 1;
	public static final int PREVIOUS = -1;
	
	/**
	 * Source image address that playWelcomePicture puts, encrypted with the other gateway
	 * parameters, into a gateway URL; the renderer is given the gateway URL, never this one.
	 */
	private static final String WELCOME_URL = "http://thumbs.example/logo_hd.jpg";
	/**
	 * DIDL-Lite metadata for the welcome picture; playWelcomePicture replaces {welcome_image_url}
	 * with the same gateway URL it passes as the transport URI, so the metadata and the URI point
	 * at one resource.
	 */
	private static final String WELCOME_DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"><item id=\"welcome\" parentID=\"18\" restricted=\"1\"><upnp:storageMedium>UNKNOWN</upnp:storageMedium><upnp:writeStatus>UNKNOWN</upnp:writeStatus><dc:title>Welcome to iMediaShare</dc:title><upnp:class>object.item.imageItem.photo</upnp:class><dc:date>2012-12-15T12:00:00</dc:date><res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000\" resolution=\"1920x1080\">{welcome_image_url}</res></item></DIDL-Lite>";
	/**
	 * MP4 res element that fills AD_DIDL's {ad_mp4_res} slot; playAd fills its three placeholders
	 * and inserts it only when the renderer is not forced to MPEG2, otherwise the slot becomes an
	 * empty string.
	 */
	private static final String AD_MP4_RES = "<res protocolInfo=\"http-get:*:video/mp4:{mp4_dlna_features}\" duration=\"{ad_duration}\">{ad_url_mpeg4}</res>";
	/**
	 * Advertisement metadata with one optional MP4 res and four MPEG res entries; playAd fills
	 * {date}, each {ad_duration} occurrence and the four {ad_url_n} slots before sending it with
	 * SetAVTransportURI.
	 */
	private static final String AD_DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"><item id=\"advert\" parentID=\"18\" restricted=\"1\"><upnp:storageMedium>UNKNOWN</upnp:storageMedium><upnp:writeStatus>UNKNOWN</upnp:writeStatus><dc:title>Advertisement</dc:title><upnp:class>object.item.videoItem</upnp:class><dc:date>{date}</dc:date>{ad_mp4_res}<res duration=\"{ad_duration}\" protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_EU_ISO;DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{ad_url_1}</res><res duration=\"{ad_duration}\" protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_NA_ISO;DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{ad_url_2}</res><res duration=\"{ad_duration}\" protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_KO_ISO;DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{ad_url_3}</res><res duration=\"{ad_duration}\" protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_JP_ISO;DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{ad_url_4}</res></item></DIDL-Lite>";
	
	/**
	 * Used by convert() to turn a RemoteItemNode's last-modified millisecond value into a display
	 * string of day name, day, month name, year and 24-hour time; the static block pins it to the
	 * default time zone.
	 */
	private static final SimpleDateFormat RSS_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm", Locale.getDefault());
	static {
		RSS_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
	}
	
	/**
	 * Renderers keyed by UDN. The synchronized wrapper covers single calls only, so findByIp,
	 * getDevices and pingRenderers hold the map's lock while iterating its values.
	 */
	private Map<String, Device> renderers = Collections.synchronizedMap(new HashMap<String, Device>());  // map to keep track of all renderers
	/**
	 * Media servers keyed by UDN; browseMediaServer and findNodeInCurrentMediaServer resolve
	 * currentServerUDN through it, and getDevices lists it.
	 */
	private Map<String, Device> servers = Collections.synchronizedMap(new HashMap<String, Device>());
	/**
	 * Set only by browseMediaServer when deviceChanged is true; while it is null, or names a
	 * server that has gone, the lookup yields null and browse throws UPnPException -100.
	 */
	private String currentServerUDN = null;
	
	/**
	 * Remembers the id given to every UDN seen, so a device that is discovered again keeps its id
	 * and is not reported to the gateway a second time; removal does not clear it.
	 */
	private Map<String, Integer> sessionDevices = new HashMap<String, Integer>();
	
	/**
	 * Devices found while no gateway session exists; deviceAdded appends and onSessionStarted
	 * drains it, both while holding this list's own lock.
	 */
	private List<Device> deviceBuffer = new LinkedList<Device>();

	/**
	 * Static, so ids are shared by all instances in the process; getNextDeviceId pre-increments,
	 * which makes 2 the first id handed out.
	 */
	private static int currentDeviceId = 1;
	
	/**
	 * Held only for getServer and setServer; no other method here reads it.
	 */
	private IMSServer server = null;
	
	/**
	 * Local content tree used to resolve node ids for playback, item listing, counts and playback
	 * statistics.
	 */
	private ContentDirectory contentDirectory;
	
	/**
	 * Cancellation flag for server browsing: cancel() sets it, browseMediaServer clears it on
	 * entry, and the paging loop and browseMediaServer check it before returning results.
	 */
	private boolean canceled = false;
	
	/**
	 * Registering here means discovery events from the inherited control point and gateway session
	 * starts from SharingService both reach this instance.
	 */
	public MediaController(ContentDirectory contentDirectory) {
		this.contentDirectory = contentDirectory;
		addDeviceChangeListener(this);
		SharingService.addSessionListener(this);
	}
	
	@Override
	public void deviceRemoved(Device dev) {
		// Removes the UDN from whichever map holds it and reports the removal with the matching
		// device type; an unknown UDN changes nothing. The sessionDevices entry is kept, so a
		// returning device gets its old id.
		String udn = dev.getUDN();
		if(renderers.containsKey(udn)) {
			renderers.remove(udn);
			try {
				// Notification failures are swallowed so that the map removal above still stands.
				AmsApplication.getApplication().getSharingService().deviceRemoved(
						"urn:schemas-upnp-org:device:MediaRenderer:1", new ParcelableDevice(dev.getUDN(), dev.getFriendlyName()));
			} catch(Exception e) {}
		}
		if(servers.containsKey(udn)) {
			servers.remove(udn);
			try {
				AmsApplication.getApplication().getSharingService().deviceRemoved(
						"urn:schemas-upnp-org:device:MediaServer:1", new ParcelableDevice(dev.getUDN(), dev.getFriendlyName()));
			} catch(Exception e) {}
		}
	}

	@Override
	public void deviceAdded(final Device dev) {
		// One try covers all classification, so an error such as an unreachable SCPD URL logs a
		// warning and leaves the device out of both maps, yet the id assignment after the catch
		// still runs. Only the early returns below skip that assignment.
		try {
			// Devices for which isAppleTV() is true skip the SSDP checks and service loading and
			// go straight into the renderers map.
			if(dev.isAppleTV()) {
				renderers.put(dev.getUDN(), dev);
				try {
					AmsApplication.getApplication().getSharingService().deviceAdded("urn:schemas-upnp-org:device:MediaRenderer:1",
							new ParcelableDevice(dev.getUDN(), dev.getFriendlyName()));
				} catch(Exception e) {}
			}
			else {
				 // Ignore devices coming from this device (we discover ourselves).
				SSDPPacket ssdpPacket = dev.getSSDPPacket();
				// Besides ignoring our own announcements, returning here also skips the device id
				// assignment at the end of the method.
				if(HostInterface.getInterface().equals(ssdpPacket.getRemoteAddress())) {
					return;
				}

				// Only renderer and server types go further; any other type gets no map entry but
				// still receives a device id below.
				if(dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaRenderer:1") ||
				   dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaServer:1")) {
					 // Always download icon regardles of the kind of the device.
					downloadIcon(dev);
					
					 // load SCDP info to the device object.
					URL location = new URL(ssdpPacket.getLocation());
					// Each service's SCPD is fetched and parsed before the renderer checks,
					// because getProtocolInfo below reaches GetProtocolInfo through the service's
					// action list.
					for(Service s : dev.getServiceList()) {
						// getScpdUrl turns relative SCPD paths into full URLs based on the SSDP
						// LOCATION.
						URL scpdUrl = new URL(getScpdUrl(location, s.getSCPDURL()));
						// Any failure to open or parse one service aborts the loop and drops the
						// device through the outer catch.
						InputStream input = scpdUrl.openStream();
						try {
							s.loadSCPD(input);
						} finally {
							input.close();
						}
					}
					
					if(dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaRenderer:1")) {
						
						 // Panasonic and Sony/Bravia renderers are forced to MPEG2.
						String packetData = ssdpPacket.toString().toLowerCase();
						if(packetData.indexOf("panasonic") != -1 ||
						   packetData.indexOf("sony") != -1 ||
						   packetData.indexOf("bravia") != -1) {
							dev.setForceMPEG2(true);				
						}
						
						 // Toshiba TVs are forced to MPEG2 and proxied.
						if(dev.getManufacture() != null && dev.getManufacture().toLowerCase().indexOf("toshiba") != -1) {
							dev.setForceMPEG2(true);
							dev.setProxyMode(true);
						}
						
						// A match in the SSDP SERVER header sets proxy mode and the isXbox flag,
						// which the service check below reads.
						if(ssdpPacket.getServer() != null && ssdpPacket.getServer().toLowerCase().indexOf("xbox") != -1) {
							dev.setProxyMode(true);
							dev.setXbox(true);
						}
						 // A renderer lacking any of the three services is accepted only if it is an Xbox.
						if((dev.getService("urn:schemas-upnp-org:service:AVTransport:1") == null ||
							dev.getService("urn:schemas-upnp-org:service:RenderingControl:1") == null ||
							dev.getService("urn:schemas-upnp-org:service:ConnectionManager:1") == null)) {
							if(!dev.isXbox()) {
								return;
							}
						} else {
							 // All three services are present, so Xbox settings are not forced.
							dev.setXbox(false);
						}
						
						 // Renderers that accept MP4 need no MPEG2.
						getProtocolInfo(dev);
						// Runs after the vendor rules, so a sink list containing video/mp4 clears
						// a forceMPEG2 set above while proxy mode stays; if GetProtocolInfo
						// failed, the stored protocol info is left as it was.
						if(dev.getProtocolInfo() != null && dev.getProtocolInfo().indexOf("video/mp4") != -1) {
							dev.setForceMPEG2(false);
						}
						
						// Added to the map only after every check has passed.
						renderers.put(dev.getUDN(), dev);
						
						try {
							AmsApplication.getApplication().getSharingService().deviceAdded("urn:schemas-upnp-org:device:MediaRenderer:1",
									new ParcelableDevice(dev.getUDN(), dev.getFriendlyName()));
						} catch(Exception e) {}
					}
					
					// The type equals only one of the two strings, so at most one branch adds the
					// device.
					if(dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaServer:1")) {
						servers.put(dev.getUDN(), dev);
						try {
							AmsApplication.getApplication().getSharingService().deviceAdded("urn:schemas-upnp-org:device:MediaServer:1",
									new ParcelableDevice(dev.getUDN(), dev.getFriendlyName()));
						} catch(Exception e) {}
					}
				}
			}
		} catch (Exception ex) {
			Log.w("IMS:MediaController", "error adding new device", ex);
		}
		
		// A first sighting gets a fresh id and is reported; a repeat only gets its stored id back.
		// sessionDevices is a plain HashMap and is not guarded by any lock here.
		if(!sessionDevices.containsKey(dev.getUDN())) {
			int devId = getNextDeviceId();
			dev.setAmsDeviceId(devId);
			sessionDevices.put(dev.getUDN(), devId);
			synchronized (deviceBuffer) {
				// Checking the session and appending under the deviceBuffer lock keeps this step
				// from interleaving with onSessionStarted's drain of the same list.
				if(UPnP.gwSessionId.equals("-1")) {
					// session isn't ready. do device buffering.
					deviceBuffer.add(dev);
				} else {
					notifyGateway(dev);	
				}
			}
		} else {
			// Rediscovered device objects are new instances, so the stored id is copied onto them.
			dev.setAmsDeviceId(sessionDevices.get(dev.getUDN())); 	
		}
	}
	
	/** Generates new device ID. Note that this method is synchronized, as we may use multiple threads,
	 * and we need to be sure, that every device has got only its unique ID.
	 */
	public static synchronized int getNextDeviceId() {
		// With the counter starting at 1, successive calls return 2, 3, 4 and so on.
		return ++currentDeviceId;
	}
	
	/**
	 * UDN last chosen through browseMediaServer with deviceChanged true; null before any server
	 * has been selected.
	 */
	public String getCurrentMediaServerUDN() {
		return currentServerUDN;
	}

	/**
	 * Runs the download on its own thread so discovery does not wait on it; no icon URL, a path
	 * rejected by getIconPath, or any download error simply leaves no cached icon.
	 */
	private void downloadIcon(final Device dev) throws MalformedURLException {
		new Thread() {
			public void run() {
				try {
					String url = getIconUrl(dev);
					if(url != null) {
						String path = getIconPath(dev);
						if(path != null) {
							IOUtils.download(url, path, true);
						}
					}
				} catch (Exception e) {
					
				}
			}
		}.start();
	}
	
	/**
	 * Builds the report on a background thread and sends it with RemoteGateway.send; any exception
	 * is dropped and the report is not retried.
	 */
	private void notifyGateway(final Device dev) {
		new Thread() {
			public void run() {
				try {
					AmsProperties params = AmsProperties.getDefaultInstance();
					params.setProperty("a", "D");
					params.setProperty("I", String.valueOf(dev.getAmsDeviceId()));
					params.setProperty("N", dev.getFriendlyName());
					
					// Other devices send description fields, the SSDP User-Agent and collected
					// extension headers; devices for which isAppleTV() is true send only a fixed
					// type value.
					if(!dev.isAppleTV()) {
						params.setProperty("T", dev.getDeviceType());
						params.setProperty("U", dev.getManufacture());
						params.setProperty("L", dev.getModelName());
						params.setProperty("R", dev.getModelNumber());
						String useragent = HTTPHeader.getValue(dev.getSSDPPacket().getData(), "User-Agent");
						params.setProperty("A", useragent);
						// Reads the raw SSDP packet line by line and stops at the first empty
						// line, the end of the HTTP headers, so any body is never scanned.
						StringReader strReader = new StringReader(new String(dev.getSSDPPacket().getData()));
						String extendedInfo = "";
						LineNumberReader lineReader = new LineNumberReader(strReader);
						String lineStr;
						while((lineStr = lineReader.readLine()) != null && lineStr.length() != 0) {
							HTTPHeader header = new HTTPHeader(lineStr);
							
							// Header names are matched case-insensitively.
							String headerName = header.getName().toLowerCase();
							
							// Matching headers are appended with their original name casing, each
							// as "Name: value " with a trailing space, so two matches give "A: 1
							// B: 2 ".
							if(headerName.startsWith("x-av-")) {
								extendedInfo += header.getName() + ": " + header.getValue() + " ";
							}
						}
						params.setProperty("X", extendedInfo);					
					} else {
						params.setProperty("T", "AppleTV");
					}
					
					RemoteGateway.send(params);
				} catch(Exception e) {
					
				}
			}
		}.start();
	}
	
	/** Finds (if available) UPnP M-Search discovered renderers based on their IP address. */
	public Device findByIp(String ip) {
		// Holds the map lock while iterating, as the synchronized wrapper requires; if several
		// renderers share an address, the first in map order wins, and null means none matched.
		synchronized (renderers) {
			for(Device device : renderers.values()) {
				if(device.getRemoteAddress() != null && device.getRemoteAddress().equals(ip)) {
					return device;
				}
			}
		}
		return null;
	}
	
	/**
	 * Posts GetTransportInfo on instance "0"; null when the device, service or action is missing
	 * or the call fails. getPositionInfo uses it to fill in the transport state.
	 */
	private GetTransportInfoResponse getTransportInfo(Device dev) {
		GetTransportInfoResponse response = null;
		if(dev != null) {
			Service avTransportService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if(avTransportService != null) {
				Action action = avTransportService.getAction("GetTransportInfo");
				if(action != null) {
					BaseControllerAction stopAction = new BaseControllerAction(action);
					stopAction.setInstanceID("0");
					if(stopAction.postControlAction()) {
						response = GetTransportInfoResponse.createFromAction(action);
					}
				}
			}
		}
		return response;
	}
	
	/**
	 * For isAppleTV() devices, success means an HTTP 200 reply to StopCommand; for others it is
	 * the result of posting Stop. A null device or a missing service or action gives false.
	 */
	private boolean stopPlayback(Device dev) {
		boolean success = false;
		if(dev != null) {
			if(dev.isAppleTV()) {
				DeviceConnection deviceConnection = DeviceConnectionService.getConnection((AppleTV) dev);
				DeviceResponse deviceResponse = deviceConnection.sendCommand(new StopCommand());
				if(deviceResponse.getResponseCode() == 200) {
					success = true;
				}
			} 
			else {
				Service avTransportService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
				if(avTransportService != null) {
					Action action = avTransportService.getAction("Stop");
					if(action != null) {
						BaseControllerAction stopAction = new BaseControllerAction(action);
						stopAction.setInstanceID("0");
						success = stopAction.postControlAction();
					}
				}
			}
		}
		return success;
	}
	
	/**
	 * Returns null on success and also when the device, service or action is missing, so callers
	 * see a missing action as no error. Success is judged by the control status code, not by
	 * postControlAction's return value.
	 */
	private String setAVTransportURI(Device dev, String currentURI, String currentURIMetaData) {
		String error = null;
		if(dev != null) {
			Service avTransportService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if(avTransportService != null) {
				Action action = avTransportService.getAction("SetAVTransportURI");
				if(action != null) {
					SetAVTransportURIAction setAVTransportURIAction = new SetAVTransportURIAction(action);
					setAVTransportURIAction.setInstanceID("0");
					setAVTransportURIAction.setCurrentURI(currentURI);
					setAVTransportURIAction.setCurrentURIMetaData(currentURIMetaData);
					setAVTransportURIAction.postControlAction();
					int errorCode = setAVTransportURIAction.action.getControlStatus().getCode();
					if(errorCode > 0) {
						// A positive code gets a message; code 0 leaves error null.
						error = getErrorMsg("SetAVTransportURI", errorCode);
					}
				}
			}
		}
		return error;
	}
	
	/**
	 * Starts from the localized generic message and swaps in specific English text for four
	 * SetAVTransportURI codes; for example 716 gives the not-found text, while 717 or any other
	 * method keeps the generic message.
	 */
	private String getErrorMsg(String method, int errorCode) {
		String result = AmsApplication.getApplication().getString(R.string.lstr_player_error_message);
		if(method.equals("SetAVTransportURI")) {
			switch (errorCode) {
				case 714 : {
					result = "The specified resource has a MIME-type which is not supported by the AVTransport service.";
					break;
				}
				case 715 : {
					result = "The resource is already being played.";
					break;
				}
				case 716 : {
					result = "The specified resource cannot be found in the network.";
					break;
				}
				case 718 : {
					result = "The specified instanceID is invalid for this AVTransport.";
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * isAppleTV() devices get a rate of 1 to resume; others receive a fresh Play action. An
	 * unknown UDN gives false.
	 */
	public boolean resume(String rendererNodeId) {
		boolean success = false;
		Device rendererDevice = renderers.get(rendererNodeId);
		if(rendererDevice != null) {
			if(rendererDevice.isAppleTV()) {
				DeviceConnection deviceConnection = DeviceConnectionService.getConnection((AppleTV) rendererDevice);
				DeviceResponse deviceResponse = deviceConnection.sendCommand(new RateCommand("1.000000"));
				if(deviceResponse.getResponseCode() == 200) {
					success = true;
				}
			}
			else {
				success = play(rendererDevice);
			}
		}
		return success;
	}
	
	/**
	 * Returns null on success, and also when the UDN is unknown; a non-null string is an error
	 * message. For UPnP renderers a setUp error stops before Play is posted, and Play's own result
	 * is not reported.
	 */
	public String play(String rendererUDN, String contentNodeId, int action) {
		String success = null;
		Device rendererDevice = renderers.get(rendererUDN);
		if(rendererDevice != null) {
			if(rendererDevice.isAppleTV()) {
				success = playToAppleTV((AppleTV) rendererDevice, contentNodeId, action);
			} else {
				// setUp also returns null when the content node is not found, so Play is still
				// posted in that case.
				if((success = setUp(rendererDevice, contentNodeId)) != null) {
					return success;
				}
				play(rendererDevice);
			}
		}
		return success;
	}
	
	public boolean playWelcomePicture(String rendererUDN) {
		boolean success = false;
		Device rendererDevice = renderers.get(rendererUDN);
		if(rendererDevice != null) {
			stopPlayback(rendererDevice);
			AmsProperties params = AmsProperties.getDefaultInstance();
			params.setProperty("u", WELCOME_URL);
			params.setProperty("a", "G");
			params.setProperty("c", "unknown");
			String gatewayAddress = "http://" + NetworkUtil.getGWIP() + ":" + RemoteGateway.PORT + "/app/";
			String welcomeImageUrl = gatewayAddress + ParamCrypt.encrypt(params) + ".jpg";
			String playerMetadata = WELCOME_DIDL.replace("{welcome_image_url}", welcomeImageUrl);
			setAVTransportURI(rendererDevice, welcomeImageUrl, playerMetadata);
			play(rendererDevice);
			success = true;
		}
		return success;
	}
	
	/**
	 * Casts the found node to ItemNode. Image MIME types get a photo command with a transition;
	 * everything else gets a play command starting at position 0.0. Returns null on HTTP 200,
	 * otherwise the device's response message.
	 */
	private String playToAppleTV(AppleTV appleTV, String contentNodeId, int action) {
		ItemNode contentNode = (ItemNode) contentDirectory.findContentNodeByID(contentNodeId);
		if(contentNode == null) {
			return "An error has occured.";
		}
		DeviceConnection deviceConnection = DeviceConnectionService.getConnection(appleTV);
		DeviceCommand deviceCommand;
		if(contentNode.getMimeType().startsWith("image")) {
			String transition = null;
			if(action == NEXT) {
				transition = "SlideLeft";
			} else if(action == PREVIOUS) {
				transition = "SlideRight";
			}
			deviceCommand = new PlayPhotoCommand(contentNode.getResource(), transition);
		} else {
			deviceCommand = new PlayCommand(contentNode.getResource(), 0.0);
		}
		DeviceResponse deviceResponse = deviceConnection.sendCommand(deviceCommand);
		if(deviceResponse.getResponseCode() == 200) {
			return null;
		}
		return deviceResponse.getResponseMessage();
	}
	
	/**
	 * Order matters: stop first, resolve the node, count a play for remote-server items, adapt
	 * protocol info to this renderer, serialize a one-item DIDL, set the transport URI, then pause
	 * 500 ms before the caller posts Play.
	 */
	private String setUp(Device dev, String contentNodeId) {
		stopPlayback(dev);
		// find node to play
		ItemNode contentNode = (ItemNode) contentDirectory.findContentNodeByID(contentNodeId);
		
		if(contentNode == null) {
			return null;
		}
		
		// Only items from a remote server are counted, keyed by the media type convertBrowseResult
		// derives; with no media type nothing is counted.
		if(contentNode instanceof BrowseResultNode) {
			ControllerItem item = convertBrowseResult((BrowseResultNode)contentNode);
			String mediaType = item.getMediaType();
			if(mediaType != null) {
				ContentDirectory.increaseMyNetworkPlaybackCount(mediaType, contentNode.getID());
			}
		}
		
		// update resource
		Resource.updateProtocolInfo(contentNode, dev, null);
		
		// set up playback
		DIDLLite dNode = new DIDLLite();
		dNode.addContentNode(contentNode);
		String error = setAVTransportURI(dev, contentNode.getResource(), dNode.toString());
		if(error == null) {
			try {
				// The pause happens only after a successful SetAVTransportURI; an error returns at
				// once with the message.
				Thread.sleep(500);
			} catch (Exception e) {}
		} else {
			return error;
		}
		return null;
	}
	
	/**
	 * Direct children in their stored order, without recursion; a null parent throws, which
	 * getItems(String, ...) catches.
	 */
	private List<Node> getItems(ContentNode parent) {
		List<Node> result = new ArrayList<Node>();
		for(int i = 0; i < parent.getNNodes(); i++) {
			result.add(parent.getContentNode(i));
		}
		return result;
	}
	
	/**
	 * Matches fixed node ids; getItems uses these to decide which local directory to refresh when
	 * the requested node does not exist yet.
	 */
	private boolean isPhoneContent(String nodeId) {
		return isPhoneAudio(nodeId) || isPhoneVideo(nodeId) || isPhonePhotos(nodeId);
	}
	
	public boolean isPhoneAudio(String id) {
		return id.equals("6") || id.equals("7") || id.equals("5") || id.equals("F") || id.equals("4");
	}
	
	public boolean isPhoneVideo(String id) {
		return id.equals("31") || id.equals("33") || id.equals("32");
	}
	
	public boolean isPhonePhotos(String id) {
		return id.equals("28") || id.equals("30") || id.equals("29");
	}
	
	/**
	 * Reads a count kept in the node's tag as "TOTAL_<n>"; for example tag "TOTAL_42" gives "42".
	 * Returns null for a null id, an unknown node, a null tag or any other prefix.
	 */
	public String getChildCount(String nodeId) {
		String res = null;
		if(nodeId != null) {
			ContentNode dir = contentDirectory.findContentNodeByID(nodeId); 
			if(dir != null && dir.getTag() != null) {
				String tag = (String) dir.getTag();
				if(tag.startsWith("TOTAL_")) {
					res =  tag.substring(6);
				}
			}
		}
		return res;
	}
	
	/**
	 * Count of children currently loaded under the node; 0 for a null id or an unknown node.
	 */
	public int getItemsCount(String id) {
		int res = 0;
		if(id != null) {
			ContentNode dir= contentDirectory.findContentNodeByID(id);
			if(dir != null) {
				res = dir.getNNodes();
			}
		}
		return res;
	}
	
	/**
	 * Returns the items in [startIdx, endIdx). -1 means open on either side, and endIdx is capped
	 * at the list size: with 10 children, (2, 5) gives items 2 to 4 and (2, 20) gives 2 to 9. Any
	 * exception logs and returns an empty array.
	 */
	public ControllerItem[] getItems(String id, boolean flatten, int startIdx, int endIdx) {
		ControllerItem[] result;
		try {
			ContentNode dir = contentDirectory.findContentNodeByID(id);
			// When the node is missing and belongs to one of the phone id sets, the owning local
			// directory (fixed ids "1", "25" or "18") is refreshed so the node can appear.
			if(dir == null && isPhoneContent(id)) {
				if(isPhoneAudio(id)) {
					AudioDirectory aDir = (AudioDirectory) contentDirectory.findContentNodeByID("1");
					if(aDir != null) {
						aDir.updateDir();
					}
				} else if(isPhoneVideo(id)) {
					VideoDirectory vDir = (VideoDirectory) contentDirectory.findContentNodeByID("25");
					if(vDir != null) {
						vDir.updateDir();
					}
				} else if(isPhonePhotos(id)) {
					PhotoDirectory pDir = (PhotoDirectory) contentDirectory.findContentNodeByID("18");
					if(pDir != null) {
						pDir.updateDir();
					}
				}
			}
			// The node is looked up again, not reused from above, so a node created by the refresh
			// is found.
			List<Node> itemsList;
			if(flatten) {
				itemsList = flatten(contentDirectory.findContentNodeByID(id));
			} else {
				itemsList = getItems(contentDirectory.findContentNodeByID(id));
			}			
			int fromIndex = 0;
			if(startIdx != -1) {
				fromIndex = startIdx;
			}
			int toIndex = itemsList.size();
			if(endIdx != -1 && endIdx < itemsList.size()) {
				toIndex = endIdx;
			}
			
			result = new ControllerItem[toIndex - fromIndex];
			
			// i walks the source range while nItem fills the result from index 0.
			for(int i = fromIndex, nItem = 0; i < toIndex; i++) {
				ContentNode itemNode =  (ContentNode) itemsList.get(i);
				result[nItem] = convert(itemNode);
				nItem++;
			}
		} catch (Exception ex) {
			Log.e("IMS:MediaController", "error getting items", ex);
			result = new ControllerItem[0];
		}
		return result;
	}
	
	/**
	 * An unknown id yields an empty ControllerItem rather than null.
	 */
	public ControllerItem getItem(String itemNodeId) {
		return convert(contentDirectory.findContentNodeByID(itemNodeId));
	}
	
	/**
	 * Three cases: null gives an empty item, a BrowseResultNode is converted as a remote-server
	 * item, and any other node is a local item (FormatNode) or a container.
	 */
	private ControllerItem convert(ContentNode itemNode) {
		ControllerItem item;
		if(itemNode == null) {
			item = new ControllerItem();
		} else if(itemNode instanceof BrowseResultNode) {
			item = convertBrowseResult((BrowseResultNode)itemNode);
		} else {
			item = new ControllerItem();
			item.setTitle(StringUtil.xmlUnescapeSpecialSymbols(itemNode.getTitle()));
			item.setNodeId(itemNode.getID());
			item.setParentID(itemNode.getParentID());
			// Remote resources are added before the FormatNode branch reads the MIME type and
			// resource below.
			if(itemNode instanceof RemoteItemNode) {
				Resource.addAll((RemoteItemNode)itemNode, null);
			} 
			if(itemNode instanceof FormatNode) {
				item.setContainer(false);
				item.setMediaType(((FormatNode)itemNode).getMimeType());
				item.setResource(((FormatNode)itemNode).getResource());
				if(itemNode instanceof RemoteItemNode) {
					RemoteItemNode remoteNode = (RemoteItemNode)itemNode;
					// Source type is 2 here, 1 for file items and 3 in convertBrowseResult.
					item.setSourceType(2);
					item.setChannel(remoteNode.getChannel());
					// The duration string must parse as an integer; otherwise
					// NumberFormatException leaves convert, and getItems then returns an empty
					// array.
					item.setDuration(Integer.parseInt(remoteNode.getDuration()));
					item.setThumbnail(remoteNode.getThumbnailUrl());
					item.setOriginalUrl(remoteNode.getUrl());
					item.setDisplayDate(RSS_DATE_FORMAT.format(new Date(remoteNode.getLastModified())));
					item.setTimestamp(remoteNode.getLastModified());		
					FeedItem feedItem = remoteNode.getItem();
					item.setDescription(feedItem.getDescription());
					item.setBigThumbnail(feedItem.getBigThumbnailUrl());
					// For channel codes "pi" and "fb", the feed item URL replaces the big
					// thumbnail set just above.
					if(remoteNode.getChannel().getCode().equals("pi") || remoteNode.getChannel().getCode().equals("fb")) {
						item.setBigThumbnail(feedItem.getUrl());
					}
					item.setViewCount(feedItem.getViewCount());
					item.setRating(feedItem.getRating());
					item.setDirectLink(feedItem.getDirectLink());
					item.setDirectorName(feedItem.getDirectorName());
					item.setStars(feedItem.getStars());
					item.setStoryBy(feedItem.getStoryBy());
					item.setReleaseDate(feedItem.getReleaseDate());
					item.setPageUrl(feedItem.getPageUrl());
					item.setChannelIcon(feedItem.getChannelIcon());
				} else {
					// Every FormatNode that is not a RemoteItemNode is cast to FileItemNode.
					FileItemNode fileNode = (FileItemNode)itemNode;
					item.setSourceType(1);
					item.setDbId(fileNode.getDbId());
					// Duration comes from the duration attribute of the "res" property, parsed by
					// Duration.parse.
					ContentProperty prop = itemNode.getProperty("res");
					if(prop != null) {						
						Attribute duration = prop.getAttribute("duration");
						if(duration != null) {
							item.setDuration(Duration.parse(duration.getValue()));
						}
					}
					// Images and videos use the local file path for both thumbnails; audio takes
					// album art and artist from the Audio tag when present.
					if(fileNode.getMimeType().startsWith("image")) {
						item.setThumbnail(fileNode.getFile().getAbsolutePath());
						item.setBigThumbnail(fileNode.getFile().getAbsolutePath());
					} else if(fileNode.getMimeType().startsWith("audio")) {
						Audio audio = (Audio)fileNode.getTag();
						if(audio != null && audio.getAlbumObj() != null && audio.getAlbumObj().getAlbumArt() != null) {
							item.setThumbnail(audio.getAlbumObj().getAlbumArt());
							item.setBigThumbnail(audio.getAlbumObj().getAlbumArt());
						}
						if(audio != null && audio.getArtist() != null) {
							item.setDescription(StringUtil.xmlUnescapeSpecialSymbols(audio.getArtist()));
						}
					} else if(fileNode.getMimeType().startsWith("video")) {
						item.setThumbnail(fileNode.getFile().getAbsolutePath());
						item.setBigThumbnail(fileNode.getFile().getAbsolutePath());
					}
				}
			} else {
				// For containers, a thumbnail from an Album tag is set first and then replaced
				// when a ContainerNode carries an item with a thumbnail URL.
				item.setContainer(true);
				item.setSearchResultsContainer(itemNode.isSearchResultsContainer());
				Object obj = itemNode.getTag();
				if(obj != null && obj instanceof Album) {
					String art = ((Album)obj).getAlbumArt();
					if(art != null) {
						item.setThumbnail(art);
					}
				}
				if(itemNode instanceof ContainerNode) {
					ContainerNode cn = (ContainerNode)itemNode;
					if(cn.getItem() != null) {
						item.setThumbnail(cn.getItem().getThumbnailUrl());
					}
				}
			}
		}
		return item;
	}
	
	/**
	 * Depth-first list of ItemNode descendants in child order. For a tree A{i1, B{i2, i3}, i4} it
	 * returns i1, i2, i3, i4. A child whose id equals its parent's is skipped so the walk never
	 * recurses into itself.
	 */
	private List<Node> flatten(ContentNode cnode) {
		List<Node> result = new ArrayList<Node>();
		for(int i = 0; i < cnode.getNNodes(); i++) {
			ContentNode node = cnode.getContentNode(i);
			if(node instanceof ItemNode) {
				result.add(node);
			} else if(!node.getID().equals(cnode.getID())) {
				result.addAll(flatten(node));
			}
		}
		return result;
	}
	
	/**
	 * -1 for an unknown UDN, and otherwise the result of the private overload.
	 */
	public int increaseVolume(String udn, int volume) {
		Device rendererDevice = renderers.get(udn);
		if(rendererDevice != null) {
			return increaseVolume(rendererDevice, volume);
		}
		return -1;
	}
	
	/**
	 * Adds delta to the volume read by GetVolume and writes it back with SetVolume on the Master
	 * channel. With current 20 and delta 5 it sets and returns 25; with current 5 and delta -10 it
	 * returns 0 without sending SetVolume. Any failure returns -1.
	 */
	private int increaseVolume(Device dev, int delta) {
		int result = -1;
		try {
			int curVolume = getVolume(dev);
			if(curVolume == -1 || dev == null) {
				return result;
			}
			if(delta + curVolume < 0) {		
				return 0;
			}		
			Service rendererService = dev.getService("urn:schemas-upnp-org:service:RenderingControl:1");
			if(rendererService != null) {
				Action action = rendererService.getAction("SetVolume");
				if(action!= null) {
					SetVolumeAction volumeAction = new SetVolumeAction(action);
					volumeAction.setInstanceID("0");
					volumeAction.setChannel("Master");
					volumeAction.setDesiredVolume(String.valueOf(delta + curVolume));
					if(volumeAction.postControlAction()) {
						result = delta + curVolume;
					}
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}
	
	/**
	 * Posts GetVolume for the Master channel on instance "0" and reads CurrentVolume; -1 when the
	 * device, service or action is missing or the call fails.
	 */
	private int getVolume(Device dev) {
		int result = -1;
		if(dev != null) {
			Service rendererService = dev.getService("urn:schemas-upnp-org:service:RenderingControl:1");
			if(rendererService != null) {
				Action action = rendererService.getAction("GetVolume");
				if(action!= null) {
					GetVolumeAction volumeAction = new GetVolumeAction(action);
					volumeAction.setInstanceID("0");
					volumeAction.setChannel("Master");
					if(volumeAction.postControlAction()) {
						result = action.getArgumentIntegerValue("CurrentVolume");
					}
				}
			}
		}
		return result;
	}	
	
	/**
	 * false for an unknown UDN; otherwise the result of the device-level stop.
	 */
	public boolean stopPlayback(String udn) {
		Device rendererDevice = renderers.get(udn);
		if(rendererDevice != null) {
			return stopPlayback(rendererDevice);
		}
		return false;
	}
	
	/**
	 * Posts Play at speed "1" on instance "0"; used both to start new media and to resume UPnP
	 * renderers.
	 */
	private boolean play(Device dev) {
		boolean success = false;
		if(dev != null) {
			Service avTransportService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if(avTransportService != null) {
				Action action = avTransportService.getAction("Play");
				if(action != null) {
					PlayAction playAction = new PlayAction(action);
					playAction.setInstanceID("0");
					playAction.setSpeed("1");
					success = playAction.postControlAction();
				}
			}
		}
		return success;
	}
	
	public boolean pause(String udn) {
		Device rendererDevice = renderers.get(udn);
		if(rendererDevice != null) {
			return pause(rendererDevice);
		}
		return false;
	}
	
	/**
	 * isAppleTV() devices get a rate of 0 to pause; others get the Pause action. A null device
	 * gives false.
	 */
	private boolean pause(Device dev) {
		boolean success = false;
		if(dev != null) {
			if(dev.isAppleTV()) {
				DeviceConnection deviceConnection = DeviceConnectionService.getConnection((AppleTV) dev);
				DeviceResponse deviceResponse = deviceConnection.sendCommand(new RateCommand("0.000000"));
				if(deviceResponse.getResponseCode() == 200) {
					success = true;
				}
			}
			else {
				Service avTransportService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
				if(avTransportService != null) {
					Action action = avTransportService.getAction("Pause");
					if(action != null) {
						BaseControllerAction pauseAction = new BaseControllerAction(action);
						pauseAction.setInstanceID("0");
						success = pauseAction.postControlAction();
					}
				}
			}
		}
		return success;		
	}
	
	/**
	 * previousKnownPosition is the position the caller saw on its last poll; only the isAppleTV()
	 * path uses it. An unknown UDN gives null.
	 */
	public GetPositionInfoResponse getPositionInfo(String rendererNodeId, int previousKnownPosition) {
		Device rendererDevice = renderers.get(rendererNodeId);
		if(rendererDevice != null) {
			return getPositionInfo(rendererDevice, previousKnownPosition);
		}
		return null;
	}
	
	private GetPositionInfoResponse getPositionInfo(Device dev, int previousKnownPosition) {
		GetPositionInfoResponse response = null;
		if(dev == null) {
			return response;
		}
		// The state is inferred from two polls: position > 0 and equal to the previous position
		// means paused, a different position means playing, position and duration both 0 means
		// stopped, and position 0 with a duration means transitioning. For example, 42 then 42 is
		// paused, while 42 then 43 is playing.
		if(dev.isAppleTV()) {
			try {
				DeviceConnection deviceConnection = DeviceConnectionService.getConnection((AppleTV) dev);
				DeviceResponse deviceResponse = deviceConnection.sendCommand(new ScrubCommand());
				if(deviceResponse.getResponseCode() == 200) {
					response = new GetPositionInfoResponse();
					// Float values are cut to whole numbers, so 12.9 becomes 12; a missing or
					// non-numeric value throws, and the catch returns null.
					int position = Float.valueOf(deviceResponse.getContentParameterMap().get("position")).intValue();
					int duration = Float.valueOf(deviceResponse.getContentParameterMap().get("duration")).intValue();
					
					String currentTransportState = "TRANSITIONING";
					if(position > 0) {
						if(position == previousKnownPosition) {
							currentTransportState = "PAUSED_PLAYBACK";
						}
						else {
							currentTransportState = "PLAYING";
						}
					}
					if(position == 0 && duration == 0) {
						currentTransportState = "STOPPED";
					}
					response.setCurrentTransportState(currentTransportState);
					
					response.setRelTime(Duration.format(position, true));
					response.setTrackDuration(Duration.format(duration, true));
				}
			} catch (Exception e) {
				response = null;
			}
		}
		else {
			// Position comes from GetPositionInfo and state from a separate GetTransportInfo; if
			// that second call fails, the state stays as fromAction set it.
			Service avTransportService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if(avTransportService != null) {
				Action action = avTransportService.getAction("GetPositionInfo");
				if(action!= null) {
					BaseControllerAction posAction = new BaseControllerAction(action);
					posAction.setInstanceID("0");
					if(posAction.postControlAction()) {
						response =  GetPositionInfoResponse.fromAction(action);
						
						GetTransportInfoResponse transportInfo = getTransportInfo(dev);
						if(transportInfo != null) {
							response.setCurrentTransportState(transportInfo.getCurrentTransportState());
						}
					}
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Stores the Sink argument on the device; no InstanceID is set because GetProtocolInfo takes
	 * no input. A failed call leaves the stored protocol info unchanged.
	 */
	private void getProtocolInfo(Device dev) {
		if(dev != null) {
			Service connectionManagerService = dev.getService("urn:schemas-upnp-org:service:ConnectionManager:1");
			if(connectionManagerService != null) {
				Action action = connectionManagerService.getAction("GetProtocolInfo");
				if(action != null) {
					BaseControllerAction getProtocolInfoAction = new BaseControllerAction(action);
					if(getProtocolInfoAction.postControlAction()) {
						String sink = action.getArgumentValue("Sink");
						dev.setProtocolInfo(sink);
					}
				}
			}
		}
	}
	
	public boolean seek(String udn, int pos) {
		Device rendererDevice = renderers.get(udn);
		if(rendererDevice != null) {
			return seek(rendererDevice, pos);
		}
		return false;
	}
	
	/**
	 * isAppleTV() devices scrub to pos; others post Seek with unit REL_TIME and pos formatted by
	 * Duration.format.
	 */
	private boolean seek(Device dev, int pos) {
		boolean success = false;
		if(dev != null) {
			if(dev.isAppleTV()) {
				DeviceConnection deviceConnection = DeviceConnectionService.getConnection((AppleTV) dev);
				DeviceResponse deviceResponse = deviceConnection.sendCommand(new ScrubCommand(pos));
				if(deviceResponse.getResponseCode() == 200) {
					success = true;
				}			
			} else {
				Service avTransportService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
				if(avTransportService != null) {
					Action action = avTransportService.getAction("Seek");
					if(action != null) {
						SeekAction seekAction = new SeekAction(action);
						seekAction.setInstanceID("0");
						seekAction.setTarget(Duration.format(pos));
						seekAction.setUnit("REL_TIME");
						success = seekAction.postControlAction();
					}
				}
			}
		}
		return success;
	}
	
	public ParcelableDevice[] getRenderers() {
		// Lists nothing unless the connection type is Wi-Fi.
		if(NetworkUtil.getConnectionType(true).equals(NetworkUtil.ConnectionType.WIFI)) {
			return getDevices("urn:schemas-upnp-org:device:MediaRenderer:1");
		}
		return new ParcelableDevice[0];
	}
	
	/**
	 * Holds the chosen map's lock while its values are copied; an unknown type gives an empty
	 * array.
	 */
	private ParcelableDevice[] getDevices(String type) {
		if(type.equals("urn:schemas-upnp-org:device:MediaRenderer:1")) {
			synchronized (renderers) {
				return getDevices(renderers.values(), true);
			}
		} else if(type.equals("urn:schemas-upnp-org:device:MediaServer:1")) {
			synchronized (servers) {
				return getDevices(servers.values(), true);
			}
		}
		return new ParcelableDevice[0];
	}
	
	
	/**
	 * Builds ParcelableDevice copies for display: name, UDN, icon URL and flags. The caller
	 * already holds the owning map's lock.
	 */
	private ParcelableDevice[] getDevices(Collection<Device> c, boolean sort) {
		List<ParcelableDevice> result = new ArrayList<ParcelableDevice>();
		synchronized (c) {
			for(Device dev : c) {
				ParcelableDevice d = new ParcelableDevice(dev.getUDN(), dev.getFriendlyName());
				// A model name or description containing "xbox" gets a dedicated drawable in
				// addition to the icon URL.
				if(dev.getModelName().toLowerCase().indexOf("xbox") != -1 || dev.getModelDescription().toLowerCase().indexOf("xbox") != -1) {
					d.setIconResId(R.drawable.icon_disc_xbox);
				}
				// An icon URL failure is logged and the device is still listed.
				try {
					d.setIcon(getIconUrl(dev));
				} catch (MalformedURLException e) {
					Log.w("IMS:MediaController", "error extracting server icon", e);
				}
				d.setXbox(dev.isXbox());
				d.setAppleTV(dev.isAppleTV());
				result.add(d);
			}
		}
		if(sort) {
			// Sorts by friendly name ignoring case, so "alpha", "Beta", "gamma" keep that order.
			Collections.sort(result, new Comparator<ParcelableDevice>() {
				@Override
				public int compare(ParcelableDevice d1, ParcelableDevice d2) {
					return (d1.getFriendlyName().toLowerCase()).compareTo(d2.getFriendlyName().toLowerCase());
				}
			});
		}
		ParcelableDevice[] names = new ParcelableDevice[result.size()];
		return result.toArray(names);
	}
	
	/**
	 * Joins the cache directory string and the UDN without its first five characters, so
	 * "uuid:abc" contributes "abc". The path is returned only if isInsideDir accepts it, and null
	 * otherwise.
	 */
	private String getIconPath(Device dev) {
		String cacheDir = String.valueOf(FileUtil.getCacheDir());
		StringBuilder sb = new StringBuilder();
		sb.append(cacheDir);
		String udn = dev.getUDN();
		if(udn != null && udn.startsWith("uuid")) {
			udn = udn.substring(5);
		}
		sb.append(udn);
		String path = sb.toString();
		return isInsideDir(cacheDir, path) ? path : null;
	}
	
	/**
	 * Compares canonical paths after adding a separator to the base, so base "/c" accepts "/c/x"
	 * but rejects "/cx" and "/c" itself. Any IOException gives false.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Picks the icon with the largest numeric width: for widths "48", "120" and "abc" it takes the
	 * 120 one. If no width parses, it uses the first icon. Relative URLs are then joined to the
	 * location's protocol, host and port.
	 */
	private String getIconUrl(Device dev) throws MalformedURLException {		
		String result = null;
		Vector<Icon> icons = dev.getIconList();
		if(icons != null && !icons.isEmpty()) {
			int maxWidth = 0;
			for(Icon icon : icons) {
				if(icon.getWidth() != null) {
					try {
						int width = Integer.parseInt(icon.getWidth());
						if(width > maxWidth) {
							maxWidth = width;
							result = icon.getURL();
						}
					} catch (Exception e) {
						//ignore
					}
				}
			}
			if(result == null) {
				result = icons.get(0).getURL();
			}
		}
		// The "http" prefix test also passes "https" URLs unchanged.
		if(result != null && !result.startsWith("http")) {
			if(!result.startsWith("/")) {
				// Relative icon paths are resolved against the server root, not the description's
				// directory, so "icon.png" becomes "/icon.png".
				result = "/".concat(result);
			}
			URL url = new URL(dev.getLocation());
			StringBuilder sb = new StringBuilder();
			sb.append(url.getProtocol());
			sb.append("://");
			sb.append(url.getHost());
			sb.append(":");
			sb.append(url.getPort());
			sb.append(result);
			result = sb.toString();
		}
		return result;
	}
	
	private String getScpdUrl(URL location, String scpdUrl) {
		if(!scpdUrl.startsWith("http")) {
			StringBuilder url = new StringBuilder();
			url.append(location.getProtocol());
			url.append("://");
			url.append(location.getHost());
			url.append(":");
			url.append(location.getPort());
			if(scpdUrl.startsWith("/")) {
				url.append(scpdUrl);
			} else {
				String path = location.getPath();
				if(path.length() == 0) {
					path = "/";
				}
				if(path.equals("/")) {
					url.append("/");
					url.append(scpdUrl);
				} else {
					path = path.substring(0, path.lastIndexOf('/'));
					url.append(path);
					url.append("/");
					url.append(scpdUrl);
				}
			}
			scpdUrl = url.toString();
		}
		return scpdUrl;
	}
	
	/**
	 * The device must offer ContentDirectory Browse. Missing server, service or action throws
	 * UPnPException -100, -201 or -202; a failed call throws with the device's code and
	 * description. A missing or unparsable Result gives null.
	 */
	public Node browse(Device renderer, String parentID, String browseFlag, String filter, int startingIndex, int requestedCount, String sortCriteria) throws UPnPException {		
		if(renderer == null) {
			throw new UPnPException(-100, "Server not available.");
		}
		Service conDirService = renderer.getService("urn:schemas-upnp-org:service:ContentDirectory:1");
		if(null == conDirService) {
			throw new UPnPException(-201, "Selected device does not support Content Directory Service.");
		}
		
		Action browseAction = conDirService.getAction("Browse");
		if(null == browseAction) {
			throw new UPnPException(-202, "Selected device does not support Browse in Content Directory Service.");
		}

		BrowseAction action = new BrowseAction(browseAction);
		action.setObjectID(parentID);
		action.setBrowseFlag(browseFlag);
		action.setStartingIndex(startingIndex);
		action.setRequestedCount(requestedCount);
		action.setFilter(filter);
		action.setSortCriteria(sortCriteria);
		boolean ok = action.postControlAction();
		if(!ok) {
			int errorCode = action.getAction().getControlStatus().getCode();
			String description = action.getAction().getControlStatus().getDescription();
			if(description == null || description.trim().length() == 0) {
				description = "Unknown error has occured";
			}
			throw new UPnPException(errorCode, description);
		}

		Argument resultArg = action.getArgument("Result");
		// Holds {NumberReturned, TotalMatches}; values that fail to parse stay 0, and the paging
		// loop reads the array back through getUserData.
		int[] counts = new int[2];
		try {
			counts[0] = Integer.parseInt(action.getArgument("NumberReturned").getValue());
			counts[1] = Integer.parseInt(action.getArgument("TotalMatches").getValue());
		} catch (Exception e) {/**/}
		if(resultArg == null) {
			return null;
		}
		String resultStr = resultArg.getValue();
		if(resultStr == null) {
			return null;
		}
		Parser xmlParser = UPnP.getXMLParser();
		Node result;
		try {
			result = xmlParser.parse(resultStr);
		} catch (ParserException e) {
			return null;	
		}
		result.setUserData(counts);
		return result;
	}
	
	public Node browseMetaData(Device renderer, String objectID, String filter, int startingIndex, int requestedCount, String sortCriteria) throws UPnPException {
		return browse(renderer, objectID, "BrowseMetadata", filter, startingIndex, requestedCount, sortCriteria);
	}
	
	/**
	 * Filter "*", start 0 and count 0, which the ContentDirectory standard reads as a request for
	 * all entries.
	 */
	public Node browseMetaData(Device renderer, String objectID) throws UPnPException {
		return browseMetaData(renderer, objectID, "*", 0, 0, "");
	}
	public Node browseDirectChildren(Device renderer, String objectID, String filter, int startingIndex, int requestedCount, String sortCriteria) throws UPnPException {
		return browse(renderer, objectID, "BrowseDirectChildren", filter, startingIndex, requestedCount, sortCriteria);
	}
	
	/**
	 * Uses the same "*", 0, 0, "" defaults as browseMetaData.
	 */
	public Node browseDirectChildren(Device renderer, String objectID) throws UPnPException {
		return browseDirectChildren(renderer, objectID, "*", 0, 0, "");
	}	
	
	/**
	 * Object id "0" is the ContentDirectory root.
	 */
	public ContentNode browse(Device renderer) throws UPnPException {
		return browse(renderer, "0");	
	}
	
	/** @param objectID object ID to be browsed */
	public ContentNode browse(Device renderer, String objectID) throws UPnPException {
		// Does not recurse into child containers.
		return browse(renderer, objectID, false);
	}
	
	public ContentNode browse(Device renderer, String objectId, boolean isBrowseChildNodes) throws UPnPException {
		// The object's own metadata fills the returned root node before its children are paged in;
		// null metadata gives null.
		Node rootNode = browseMetaData(renderer, objectId, "*", 0, 0, "");
		if(rootNode == null) {
			return null;
		}
		ContentNode contentRootNode = new RootNode();
		contentRootNode.set(rootNode);

		// result[0] is the count returned in a page and result[1] the total matches; nextIndex
		// moves forward by each page's count.
		int[] result = browse(contentRootNode, renderer, objectId, isBrowseChildNodes, 0);
		int nextIndex = result[0];
				
		// Pages direct children of the root until the number of entries returned reaches
		// TotalMatches from the last reply, a reply returns none, or cancel() is called. For
		// example, with 250 matches and 100 per reply, requests start at 0, 100 and 200.
		while(!canceled && result[0] > 0 && nextIndex < result[1]) {
			result = browse(contentRootNode, renderer, objectId, isBrowseChildNodes, nextIndex);
			nextIndex += result[0];
		}
		// A cancel during paging discards the partial tree.
		if(canceled) {
			contentRootNode = null;
		}
		return contentRootNode;
	}
	
	/**
	 * Only browseMediaServer clears the flag, so after a cancel, browse calls made by other means
	 * return null until browseMediaServer runs again.
	 */
	public void cancel() {
		canceled = true;
	}
	
	/**
	 * Fetches one page of direct children from startIndex, makes a ContainerNode or
	 * BrowseResultNode for each, and skips other entries. When isBrowseChildNodes is true,
	 * containers with childCount > 0 are browsed from 0 and only their first page is read. A null
	 * id or empty reply gives {0, 0}, which ends the paging loop.
	 */
	private int[] browse(ContentNode parentNode, Device server, String objectID, boolean isBrowseChildNodes, int startIndex) throws UPnPException {
		if(objectID == null) {
			return new int[]{0, 0};
		}
		Node resultXMLNode = browseDirectChildren(server, objectID, "*", startIndex, 0, "");
		if(resultXMLNode == null) {
			return new int[]{0, 0};
		}
		BrowseResult browseResult = new BrowseResult(resultXMLNode);
		int nContents = browseResult.getNContentNodes();
		for(int n=0; n<nContents; n++) {
			Node xmlNode = browseResult.getContentNode(n);
			ContentNode contentNode = null;
			if(ContainerNode.isContainerNode(xmlNode) == true) 
				contentNode = new ContainerNode();
			else if(ItemNode.isItemNode(xmlNode) == true) 
				contentNode = new BrowseResultNode();
			if(contentNode == null)
				continue;
			contentNode.set(xmlNode);
				
			parentNode.addContentNode(contentNode);
			// Sets the parent id to the browsed object id so converted items can report where they
			// came from.
			contentNode.setParentID(objectID);
			
			if(isBrowseChildNodes == true) {
				if(contentNode.isContainerNode() == true) {
					ContainerNode containerNode = (ContainerNode)contentNode;
					int childCnt = containerNode.getChildCount();
					if(0 < childCnt) {
						String objid = containerNode.getID();
						browse(contentNode, server, objid, true, 0);
					}
				}
			}				
		}
		return (int[])resultXMLNode.getUserData();
	}
	
	public ParcelableDevice[] getMediaServers() {
		// Lists nothing unless the connection type is Wi-Fi.
		if(NetworkUtil.getConnectionType(true).equals(NetworkUtil.ConnectionType.WIFI)) {
			return getDevices("urn:schemas-upnp-org:device:MediaServer:1");
		}
		return new ParcelableDevice[0];
	}
	
	/**
	 * With deviceChanged, the argument is a server UDN that becomes current and browsing starts at
	 * "0"; otherwise it is a node id on the current server. Synchronized so only one browse runs
	 * at a time, while cancel() stays callable from another thread.
	 */
	public synchronized ControllerItem[] browseMediaServer(String mediaServerNodeId, boolean deviceChanged) throws UPnPException {
		canceled = false;
		if(deviceChanged) {
			currentServerUDN = mediaServerNodeId;
			mediaServerNodeId = "0";
		}
		final Device server = servers.get(currentServerUDN);
		final ContentNode node = browse(server, mediaServerNodeId);
		ControllerItem[] result;
		if(node == null || canceled) {
			return new ControllerItem[0];
		}
		List<ControllerItem> items = new LinkedList<ControllerItem>();
		for(int i = 0; i < node.getNNodes(); i++) {
			ControllerItem item = new ControllerItem();
			ContentNode n = node.getContentNode(i);
			// Containers become "folder" items with title and id only; browse creates only
			// ContainerNode and BrowseResultNode children, so the cast in the else branch holds.
			if(n instanceof ContainerNode) {
				ContainerNode folder = (ContainerNode)n;
				item.setContainer(true);
				item.setTitle(folder.getTitle());
				item.setNodeId(folder.getID());
				item.setMediaType("folder");
			} else {
				BrowseResultNode resultNode = (BrowseResultNode)n;
				item = convertBrowseResult(resultNode);
			}
			items.add(item);
		}
		
		ControllerItem[] res = new ControllerItem[items.size()];
		// Cancellation is checked again here because it may arrive after the browse finished.
		result = canceled ? new ControllerItem[0] : items.toArray(res);
		return result;
	}
	
	/**
	 * Reads the res properties. A protocolInfo containing DLNA.ORG_PN=JPEG_TN marks the thumbnail;
	 * the first other res with a content type sets the media type and resource. For video, the
	 * widest image/jpeg res becomes the big thumbnail. Album art and the small thumbnail are used
	 * as fallbacks.
	 */
	private ControllerItem convertBrowseResult(BrowseResultNode resultNode) {
		ControllerItem item;
		item = new ControllerItem();
		item.setContainer(false);
		item.setNodeId(resultNode.getID());
		item.setTitle(resultNode.getTitle());
		item.setSourceType(3);
		item.setParentID(resultNode.getParentID());
		List<ContentProperty> resList = resultNode.getProperties("res");
		for(ContentProperty prop : resList) {
			Attribute protocolInfo = prop.getAttribute("protocolInfo");
			if(protocolInfo != null) {
				String info = protocolInfo.getValue();
				if(info != null && info.trim().length() > 0) {
					if(info.indexOf("DLNA.ORG_PN=JPEG_TN") != -1) {
						item.setThumbnail(prop.getValue());
					} else {
						Attribute duration = prop.getAttribute("duration");
						if(duration != null) {
							try {
								// Every non-thumbnail res with a parsable duration overwrites the
								// last one, so the last such res wins.
								item.setDuration(Duration.parse(duration.getValue()));
							} catch (Exception e) {
								// invalid duration
							}
						}
						// protocolInfo "http-get:*:video/mp4:DLNA.ORG_PN=X" splits on ":" so that
						// field 2 is "video/mp4"; any ";" suffix in that field is cut off.
						String[] contentInfo = info.split(":");
						if(contentInfo.length > 2) {
							String contentType = contentInfo[2];
							if(contentType != null) {
								if(contentType.indexOf(";") != -1) {
									contentType = contentType.split(";")[0];
								}
								if(item.getMediaType() == null) {
									item.setMediaType(contentType);
									item.setResource(prop.getValue());
								}
							}
						}
					}
				}
			}
		}
		// Width is the number before "x" in resolution, so "640x360" gives 640 and "1280x720"
		// replaces it; values without "x" are skipped.
		if(item.getMediaType() != null && item.getMediaType().toLowerCase().startsWith("video")) {
			int maxWidth = 0;
			for(ContentProperty prop : resList) {
				Attribute resolution = prop.getAttribute("resolution");
				Attribute protocolInfo = prop.getAttribute("protocolInfo");
				int width = 0;
				if(resolution != null && protocolInfo != null) {
					String info = protocolInfo.getValue();
					if(info != null && info.indexOf(":image/jpeg:") != -1) {
						String res = resolution.getValue();
						if(res != null) {
							try {
								width = Integer.parseInt(res.substring(0, res.indexOf("x")));
								if(width > maxWidth) {
									item.setBigThumbnail(prop.getValue());
									maxWidth = width;
								}
							} catch (Exception e) {
								// unsupported resolution format
							}
						}
					}
				}
			}
		}
		if(item.getThumbnail() == null) {
			ContentProperty albumArtURI = resultNode.getProperty("upnp:albumArtURI");
			if(albumArtURI != null) {
				item.setThumbnail(albumArtURI.getValue());
			}
		}
		if(item.getBigThumbnail() == null) {
			item.setBigThumbnail(item.getThumbnail());
		}		
		return item;
	}
	
	/**
	 * Browses nodeId on the selected server and returns it with its direct children; it throws
	 * UPnPException when no server is selected.
	 */
	public ContentNode findNodeInCurrentMediaServer(String nodeId) throws UPnPException {
		final Device server = servers.get(currentServerUDN);
		final ContentNode node = browse(server, nodeId);
		return node;
	}

	/**
	 * Nothing is reset, so devices already reported keep their ids and are not sent again.
	 */
	@Override
	public void onSessionEnded() {
		
	}

	/** Sends the devices buffered while no gateway session existed. */
	@Override
	public synchronized void onSessionStarted(String sessionName) {
		// Starts one report thread per buffered device with a 1-second sleep between starts while
		// holding the buffer lock, so five buffered devices block deviceAdded's buffering for
		// about five seconds; the buffer is emptied afterwards.
		synchronized (deviceBuffer) {
			if(!deviceBuffer.isEmpty()) {
				for(Device dev : deviceBuffer) {
					notifyGateway(dev);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {}
				}
			}
			deviceBuffer.clear();
		}	
	}
	

	public IMSServer getServer() {
  	return server;
	}
	
	public void setServer(IMSServer server) {
		this.server = server;
	}

	public void clear() {
	}
	
	/**
	 * Copies the renderers under the map lock so the network calls below run without holding it.
	 * Each renderer with a location gets a GET on its description with 3-second connect and read
	 * timeouts; any HTTP reply counts as alive, and an exception removes the device.
	 */
	public synchronized void pingRenderers() {
		HashSet<Device> copy;
		synchronized (renderers) {
			copy = new HashSet<Device>(renderers.values());
		}
		for(Device dev : copy) {
			if(dev.getLocation() == null){
				continue;
			}
			boolean connectOK = false;
			HttpClient httpClient = null;
			try {
				HttpGet request = new HttpGet(dev.getLocation());
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 3000);
				httpClient = new DefaultHttpClient(httpParameters);
				httpClient.execute(request);
				connectOK = true;
			}  catch (Exception e) {
				//error
			} finally {
				if(httpClient != null) {
					// The connection manager is shut down in finally for every device, whether the
					// request succeeded or not.
					httpClient.getConnectionManager().shutdown();
				}
			}
			if(!connectOK) {
				removeDevice(dev);
			}
		}
	}
	
	/**
	 * Requests an ad for the channel and view count from the stream server with 15-second
	 * timeouts. A non-200 reply, an empty body or any JSON error logs and returns null. Only
	 * status "ok" returns a one-element array; every other status returns null, and the known ones
	 * are logged.
	 */
	public AdItem[] getAds(int channelId, int viewCount) {
		String url = "http://" + RemoteGateway.streamServer + "/r/GetAd?channelId=" + channelId + "&viewCount=" + viewCount;
		HttpURLConnection conn = null;
		byte[] raw;
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(false);

			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Invalid response code: " + conn.getResponseCode());
			}

			raw = IOUtils.readStreamAsByte(conn.getInputStream());
			if(raw.length == 0) {
				throw new IOException("No response.");
			}
		} catch (IOException ex) {
			Log.e("IMS:MediaController", "error getting ads", ex);
			return null;
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
		JSONObject jsonResponse;
		String status;
		try {
			String data = new String(raw, "UTF8");
			JSONObject jsonObject = new JSONObject(data);
			jsonResponse = jsonObject.getJSONObject("response");
			status  = jsonResponse.getString("status");
		} catch (Exception ex) {
			Log.e("IMS:MediaController", "error getting ads", ex);
			return null;
		}
		AdItem[] result = new AdItem[1];
		if("ok".equals(status)) {
			AdItem adItem = new AdItem();
			JSONUtils.populate(adItem, jsonResponse);
			adItem.setChannelId(channelId);
			result[0] = adItem;
			return result;
		} else if("error".equals(status)) {
			Log.e("IMS:MediaController", "error getting ads");
		} else if("missing_channel_id".equals(status)) {
			Log.e("IMS:MediaController", "error getting ads: Missing or invalid channel ID");
		} else if("missing_view_count".equals(status)) {
			Log.e("IMS:MediaController", "error getting ads: Missing or invalid view count");
		}
		return null;
	}
	
	/**
	 * Stops the renderer, then builds gateway URLs for the ad media and fills AD_DIDL. It offers
	 * MP4 only when the renderer is not forced to MPEG2 and returns true for any known renderer,
	 * whatever SetAVTransportURI or Play return.
	 */
	public boolean playAd(AdItem adItem, String rendererNodeId) {
		boolean success = false;
		Device rendererDevice = renderers.get(rendererNodeId);
		if(rendererDevice != null) {
			stopPlayback(rendererDevice);
			
			AmsProperties params = AmsProperties.getDefaultInstance();
			params.setProperty("u", adItem.getMediaFile());
			params.setProperty("a", "G");
			params.setProperty("c", "preroll");
			params.setProperty("i", String.valueOf(adItem.getChannelId()));
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String dateStr = df.format(new Date());			
			String gatewayAddress = "http://" + NetworkUtil.getGWIP() + ":" + RemoteGateway.PORT + "/app/";
			
			String mpeg4CustomResource = "";
			String videoUrlMPEG4 = null;
			
			if(!rendererDevice.isForceMPEG2()) {
				videoUrlMPEG4 = gatewayAddress + ParamCrypt.encrypt(params) + ".mp4";
				String dlnaFeatures;
				// isXbox devices and manufacturers containing "xenon" get the wildcard "*" instead
				// of the full DLNA profile string.
				if(!rendererDevice.isXbox() && !(rendererDevice.getManufacture() != null && rendererDevice.getManufacture().toLowerCase().indexOf("xenon") != -1)) {
					dlnaFeatures = "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
				} else {
					dlnaFeatures = "*";
				}
				mpeg4CustomResource = AD_MP4_RES.replace("{ad_duration}", Duration.format(adItem.getDuration()));
				mpeg4CustomResource = mpeg4CustomResource.replace("{ad_url_mpeg4}", videoUrlMPEG4);
				mpeg4CustomResource = mpeg4CustomResource.replace("{mp4_dlna_features}", dlnaFeatures);
			}
			
			// Added after the MP4 URL is encrypted, so only the MPEG URLs carry "x".
			params.setProperty("x", "1");
			
			String videoUrlEU = gatewayAddress + ParamCrypt.encrypt(params) + ".mpg";
			String videoUrlNA = gatewayAddress + ParamCrypt.encrypt(params) + ".mpg";
			String videoUrlKO = gatewayAddress + ParamCrypt.encrypt(params) + ".mpg";
			String videoUrlJP = gatewayAddress + ParamCrypt.encrypt(params) + ".mpg";
			
			// The transport URI prefers MP4 and falls back to the first MPEG URL.
			String videoUrl = videoUrlMPEG4 != null ? videoUrlMPEG4 : videoUrlEU;
			
			String playerMetadata = AD_DIDL.replace("{date}", dateStr).replace("{ad_mp4_res}", mpeg4CustomResource);
			// Braces are escaped because replaceAll treats its pattern as a regular expression.
			playerMetadata = playerMetadata.replaceAll("\\{ad_duration\\}", Duration.format(adItem.getDuration()));
			playerMetadata = playerMetadata.replace("{ad_url_1}", videoUrlEU);
			playerMetadata = playerMetadata.replace("{ad_url_2}", videoUrlNA);
			playerMetadata = playerMetadata.replace("{ad_url_3}", videoUrlKO);
			playerMetadata = playerMetadata.replace("{ad_url_4}", videoUrlJP);
			
			setAVTransportURI(rendererDevice, videoUrl, playerMetadata);
			play(rendererDevice);
			success = true;
		}
		return success;
	}
}
