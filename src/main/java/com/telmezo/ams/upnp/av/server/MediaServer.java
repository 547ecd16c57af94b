package com.telmezo.ams.upnp.av.server;

import com.telmezo.ams.http.HTTPRequest;
import com.telmezo.ams.upnp.av.server.service.ContentDirectory;
import com.telmezo.ams.upnp.format.Format;

import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPStatus;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.device.Advertiser;
import org.cybergarage.upnp.device.InvalidDescriptionException;
import org.cybergarage.upnp.ssdp.SSDP;
import org.cybergarage.upnp.ssdp.SSDPSearchRequest;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.upnp.ssdp.SSDPSearchResponseSocket;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A UPnP AV media server: a CyberLink device (description, SSDP, SOAP control, eventing) with a
 * ContentDirectory that answers Browse and serves the content over HTTP, a ConnectionManager,
 * and the MediaReceiverRegistrar Xbox consoles ask for.
 */
public class MediaServer extends Device {

	public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
	public static final String CONTENT_DIRECTORY_SERVICE_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";
	public static final String CONNECTION_MANAGER_SERVICE_TYPE = "urn:schemas-upnp-org:service:ConnectionManager:1";
	public static final String MEDIA_RECEIVER_REGISTRAR_SERVICE_TYPE = "urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1";

	public static final int DEFAULT_HTTP_PORT = 38520;

	private final ContentDirectory contentDirectory;
	private Advertiser advertiser;

	/**
	 * False once stopped: a client's connection kept alive from before stop() is then closed
	 * unanswered, so that the client asks the server that runs now.
	 */
	private volatile boolean running;

	/**
	 * The HTTP request being handled on this thread, so action handlers can see the client.
	 */
	private final ThreadLocal<HTTPRequest> currentRequest = new ThreadLocal<HTTPRequest>();

	/**
	 * @param description device description XML
	 * @param contentDirectorySCPD ContentDirectory service description XML
	 * @param connectionManagerSCPD ConnectionManager service description XML
	 * @param mediaReceiverRegistrarSCPD X_MS_MediaReceiverRegistrar service description XML
	 */
	public MediaServer(String description, String contentDirectorySCPD, String connectionManagerSCPD,
			String mediaReceiverRegistrarSCPD) throws InvalidDescriptionException {
		loadDescription(description);
		loadSCPD(CONTENT_DIRECTORY_SERVICE_TYPE, contentDirectorySCPD);
		loadSCPD(CONNECTION_MANAGER_SERVICE_TYPE, connectionManagerSCPD);
		loadSCPD(MEDIA_RECEIVER_REGISTRAR_SERVICE_TYPE, mediaReceiverRegistrarSCPD);
		setHTTPPort(DEFAULT_HTTP_PORT);

		contentDirectory = new ContentDirectory(this);
		Service cds = getService(CONTENT_DIRECTORY_SERVICE_TYPE);
		cds.setActionListener(contentDirectory);
		cds.setQueryListener(contentDirectory);
		getService(CONNECTION_MANAGER_SERVICE_TYPE).setActionListener(new ConnectionManagerListener());
		getService(MEDIA_RECEIVER_REGISTRAR_SERVICE_TYPE).setActionListener(new MediaReceiverRegistrarListener());
	}

	private void loadSCPD(String serviceType, String scpd) throws InvalidDescriptionException {
		Service service = getService(serviceType);
		if (service == null) {
			throw new InvalidDescriptionException("The description has no " + serviceType + " service");
		}
		if (!service.loadSCPD(scpd)) {
			throw new InvalidDescriptionException("Invalid service description of " + serviceType);
		}
	}

	public ContentDirectory getContentDirectoryService() {
		return contentDirectory;
	}

	public void addFormat(Format format) {
		contentDirectory.addFormat(format);
	}

	public void addContentDirectory(Directory directory) {
		contentDirectory.addDirectory(directory);
	}

	public void removeAllContentDirectories() {
		contentDirectory.removeAllDirectories();
	}

	/**
	 * The HTTP request being answered on the calling thread, or null.
	 */
	public HTTPRequest getCurrentRequest() {
		return currentRequest.get();
	}

	/**
	 * Replaces the advertiser that announces the server on the network, and starts it.
	 */
	public void setAdvertiser(Advertiser advertiser) {
		if (this.advertiser != null) {
			this.advertiser.stop();
		}
		this.advertiser = advertiser;
		if (advertiser != null) {
			advertiser.start("MediaServer advertiser");
		}
	}

	/**
	 * Sends an SSDP M-SEARCH for the search target (e.g. a device type) with the given MX.
	 */
	public void postSearchRequest(String searchTarget, int mx) {
		SSDPSearchResponseSocket socket = new SSDPSearchResponseSocket();
		try {
			socket.post(SSDP.ADDRESS, SSDP.PORT, new SSDPSearchRequest(searchTarget, mx));
		} finally {
			socket.close();
		}
	}

	/**
	 * Answers each M-SEARCH on a thread of its own: CyberLink waits up to MX seconds before each
	 * answer, so answering in turn on the receive thread would hold other control points up behind
	 * the app's own searches for renderers.
	 */
	@Override
	public void deviceSearchReceived(final SSDPPacket packet) {
		new Thread("MediaServer search response") {
			@Override
			public void run() {
				MediaServer.super.deviceSearchReceived(packet);
			}
		}.start();
	}

	@Override
	public boolean start() {
		running = true;
		running = super.start();
		return running;
	}

	@Override
	public boolean stop() {
		running = false;
		setAdvertiser(null);
		return super.stop();
	}

	/**
	 * Image data (e.g. an icon of the description) for the request path, or null if there is
	 * none.
	 */
	public byte[] getImageData(String uri) {
		return null;
	}

	@Override
	public void httpRequestRecieved(org.cybergarage.http.HTTPRequest request) {
		if (!running) {
			request.getSocket().close();
			return;
		}
		HTTPRequest req = new HTTPRequest(request);
		currentRequest.set(req);
		try {
			if (req.isGetRequest() || req.isHeadRequest()) {
				httpGetRequestReceived(req);
			} else {
				super.httpRequestRecieved(req);
			}
		} finally {
			currentRequest.remove();
		}
	}

	/**
	 * Answers a GET or HEAD: exported content, images, else the device and service
	 * descriptions.
	 */
	protected void httpGetRequestReceived(HTTPRequest req) {
		String uri = req.getURI();
		if (uri != null && uri.startsWith(ContentDirectory.CONTENT_EXPORT_URI)) {
			contentDirectory.contentExportRequestReceived(req);
			return;
		}
		if (uri != null && isImagePath(uri)) {
			byte[] data = getImageData(uri);
			if (data != null) {
				HTTPResponse res = new HTTPResponse();
				res.setStatusCode(HTTPStatus.OK);
				res.setContentType(getImageContentType(uri));
				res.setContent(data);
				req.post(res);
				return;
			}
		}
		super.httpRequestRecieved(req);
	}

	private static boolean isImagePath(String uri) {
		String path = uri.toLowerCase();
		return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".gif");
	}

	private static String getImageContentType(String uri) {
		String path = uri.toLowerCase();
		if (path.endsWith(".png")) {
			return "image/png";
		}
		if (path.endsWith(".gif")) {
			return "image/gif";
		}
		return "image/jpeg";
	}

	/**
	 * ConnectionManager: the server sends every format it shares over HTTP, and has no
	 * connections to manage beyond the default one.
	 */
	private class ConnectionManagerListener implements ActionListener {
		@Override
		public boolean actionControlReceived(Action action) {
			String name = action.getName();
			if ("GetProtocolInfo".equals(name)) {
				Set<String> source = new LinkedHashSet<String>();
				for (Format format : contentDirectory.getFormatList()) {
					for (String mimeType : format.supportedMimeTypes()) {
						source.add("http-get:*:" + mimeType + ":*");
					}
				}
				StringBuilder sb = new StringBuilder();
				for (String info : source) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(info);
				}
				action.setArgumentValue("Source", sb.toString());
				action.setArgumentValue("Sink", "");
				return true;
			}
			if ("GetCurrentConnectionIDs".equals(name)) {
				action.setArgumentValue("ConnectionIDs", "0");
				return true;
			}
			if ("GetCurrentConnectionInfo".equals(name)) {
				if (!"0".equals(action.getArgumentValue("ConnectionID"))) {
					action.setStatus(706, "Invalid connection reference");
					return false;
				}
				action.setArgumentValue("RcsID", "-1");
				action.setArgumentValue("AVTransportID", "-1");
				action.setArgumentValue("ProtocolInfo", "");
				action.setArgumentValue("PeerConnectionManager", "");
				action.setArgumentValue("PeerConnectionID", "-1");
				action.setArgumentValue("Direction", "Output");
				action.setArgumentValue("Status", "OK");
				return true;
			}
			action.setStatus(UPnPStatus.INVALID_ACTION);
			return false;
		}
	}

	/**
	 * X_MS_MediaReceiverRegistrar: every receiver is authorized and validated.
	 */
	private static class MediaReceiverRegistrarListener implements ActionListener {
		@Override
		public boolean actionControlReceived(Action action) {
			String name = action.getName();
			if ("IsAuthorized".equals(name) || "IsValidated".equals(name)) {
				action.setArgumentValue("Result", "1");
				return true;
			}
			if ("RegisterDevice".equals(name)) {
				action.setArgumentValue("RegistrationRespMsg", "");
				return true;
			}
			action.setStatus(UPnPStatus.INVALID_ACTION);
			return false;
		}
	}
}
