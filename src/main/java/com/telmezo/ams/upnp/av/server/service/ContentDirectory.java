/*
 * Serves the media server's ContentDirectory: it keeps the content tree under one root container,
 * answers Browse and the capability and update-ID actions and queries, and sends items' bytes and
 * thumbnails over HTTP. Each added directory is given this service and then updated, and each
 * change to the tree raises systemUpdateID and pushes it to the service's state variable. Browse
 * finds the object by a depth-first search from the root, calls updateDir on a Directory not yet
 * updated, refreshes items' protocolInfo for the current request and writes DIDL-Lite. Export
 * requests take the object ID from the file name and stream the content, or build a JPEG
 * thumbnail. Play counts of items from other servers live in a static map shared by every
 * instance.
 */
package com.telmezo.ams.upnp.av.server.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.telmezo.ams.http.HTTPRequest;
import com.telmezo.ams.util.IOUtils;
import com.telmezo.ams.service.audio.Album;
import com.telmezo.ams.service.audio.Audio;
import com.telmezo.ams.upnp.av.server.Directory;
import com.telmezo.ams.upnp.av.server.MediaServer;
import com.telmezo.ams.upnp.av.server.object.ContentNode;
import com.telmezo.ams.upnp.av.server.object.DIDLLite;
import com.telmezo.ams.upnp.av.server.object.RootNode;
import com.telmezo.ams.upnp.av.server.object.item.FileItemNode;
import com.telmezo.ams.upnp.av.server.object.item.FormatNode;
import com.telmezo.ams.upnp.av.server.object.item.ItemNode;
import com.telmezo.ams.upnp.av.server.object.item.TelmezoFile;
import com.telmezo.ams.upnp.dlna.Resource;
import com.telmezo.ams.upnp.format.Format;
import com.telmezo.ams.upnp.format.FormatList;

import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPStatus;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.control.QueryListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ContentDirectory service of the media server: the content tree, Browse over it, and the
 * HTTP export of its items ({@code /ExportContent/<id>.<ext>}) and of their thumbnails
 * ({@code /ExportContent/tn/<id>.<ext>}).
 */
public class ContentDirectory implements ActionListener, QueryListener {

	public static final String CONTENT_EXPORT_URI = "/ExportContent/";
	/**
	 * This prefix starts with CONTENT_EXPORT_URI, so a request has to be tested against this
	 * longer prefix to be told apart, as contentExportRequestReceived does.
	 */
	public static final String CONTENT_EXPORT_TN_URI = "/ExportContent/tn/";

	public static final String BROWSE = "Browse";
	public static final String GET_SEARCH_CAPABILITIES = "GetSearchCapabilities";
	public static final String GET_SORT_CAPABILITIES = "GetSortCapabilities";
	public static final String GET_SYSTEM_UPDATE_ID = "GetSystemUpdateID";
	public static final String BROWSE_METADATA = "BrowseMetadata";
	public static final String BROWSE_DIRECT_CHILDREN = "BrowseDirectChildren";
	public static final String SYSTEM_UPDATE_ID = "SystemUpdateID";

	/**
	 * UPnP error of a Browse for an object that does not exist.
	 */
	public static final int NO_SUCH_OBJECT = 701;

	/**
	 * Largest side of a thumbnail, in pixels.
	 */
	private static final int THUMBNAIL_SIZE = 160;

	/**
	 * IDs of the items of each media type ("video", "audio", "image") played from other
	 * servers on the network.
	 */
	private static final Map<String, Set<String>> myNetworkPlayed = new HashMap<String, Set<String>>();

	private final MediaServer mediaServer;
	private final RootNode rootNode = new RootNode();
	private final FormatList formatList = new FormatList();
	/**
	 * A copy-on-write list, so a thread may iterate it while another adds or clears without a
	 * ConcurrentModificationException.
	 */
	private final List<Directory> directories = new CopyOnWriteArrayList<Directory>();
	/**
	 * Read and incremented only while holding this object's lock; starts at 0, so the first change
	 * makes it 1.
	 */
	private int systemUpdateID = 0;

	public ContentDirectory(MediaServer mediaServer) {
		this.mediaServer = mediaServer;
	}

	public RootNode getRootNode() {
		return rootNode;
	}

	public ContentNode findContentNodeByID(String id) {
		return rootNode.findContentNodeByID(id);
	}

	// Formats

	public void addFormat(Format format) {
		formatList.add(format);
	}

	public FormatList getFormatList() {
		return formatList;
	}

	/**
	 * The format of a file of that UPnP media class, or null if none is shared.
	 */
	public Format getFormat(File file, String mediaClass) {
		return formatList.getFormat(file, mediaClass);
	}

	public Format getFormat(String mimeType) {
		return formatList.getFormat(mimeType);
	}

	// Directories

	/**
	 * Adds a directory already placed in the tree, and lets it set itself up.
	 */
	public void addDirectory(Directory directory) {
		// The directory gets this service before update() is called, and the update ID is raised
		// only after the update, so the event follows the filled content.
		directory.setContentDirectory(this);
		directories.add(directory);
		directory.update();
		updateSystemUpdateID();
	}

	/**
	 * Drops all directories and the whole tree below the root.
	 */
	public void removeAllDirectories() {
		// Clearing the list leaves the nodes in place; removing the root's children is what drops
		// the tree, while the root itself, ID "0", stays.
		directories.clear();
		rootNode.removeAllContentNodes();
		updateSystemUpdateID();
	}

	// System update ID

	public synchronized int getSystemUpdateID() {
		return systemUpdateID;
	}

	/**
	 * Tells control points (by GENA event) that the content has changed.
	 */
	public void updateSystemUpdateID() {
		// The local copy keeps the number this call produced, so the event below sends that value
		// even if another thread increments the counter before the state variable is set outside
		// the lock.
		int id;
		synchronized (this) {
			id = ++systemUpdateID;
		}
		// Without the service or its state variable the counter still grows, but no value is set
		// for an event.
		Service service = mediaServer.getService(MediaServer.CONTENT_DIRECTORY_SERVICE_TYPE);
		if (service != null) {
			StateVariable var = service.getStateVariable(SYSTEM_UPDATE_ID);
			if (var != null) {
				var.setValue(id);
			}
		}
	}

	// Addresses

	/**
	 * The address the server is reached at: the chosen interface, else the host's first IPv4
	 * address, else "0.0.0.0" (fixed up once an address is known).
	 */
	public String getInterfaceAddress() {
		String address = HostInterface.getInterface();
		if (address == null || address.length() == 0) {
			address = HostInterface.getIPv4Address();
		}
		if (address == null || address.length() == 0) {
			address = "0.0.0.0";
		}
		return address;
	}

	public int getHTTPPort() {
		return mediaServer.getHTTPPort();
	}

	/**
	 * URL of exported content, e.g. name "1a2b.mp4" gives http://host:port/ExportContent/1a2b.mp4.
	 */
	public String getContentExportURL(String name) {
		return "http://" + getInterfaceAddress() + ":" + getHTTPPort() + CONTENT_EXPORT_URI + name;
	}

	public String getContentExportTNURL(String name) {
		return "http://" + getInterfaceAddress() + ":" + getHTTPPort() + CONTENT_EXPORT_TN_URI + name;
	}

	// Play counts of items from other servers

	public static void increaseMyNetworkPlaybackCount(String mediaType, String id) {
		// Only the part before the first slash is kept, so "video/mp4" counts under "video"; a
		// type without a slash is used whole. mediaType must not be null.
		String type = mediaType;
		int slash = type.indexOf('/');
		if (slash != -1) {
			type = type.substring(0, slash);
		}
		synchronized (myNetworkPlayed) {
			Set<String> ids = myNetworkPlayed.get(type);
			if (ids == null) {
				ids = new HashSet<String>();
				myNetworkPlayed.put(type, ids);
			}
			// A set, so playing the same ID again does not raise the count.
			ids.add(id);
		}
	}

	/**
	 * How many different items of the media type ("video", "audio", "image") were played from
	 * other servers.
	 */
	public static int getMyNetworkPlaybackCount(String type) {
		synchronized (myNetworkPlayed) {
			Set<String> ids = myNetworkPlayed.get(type);
			return ids == null ? 0 : ids.size();
		}
	}

	// Actions

	@Override
	public boolean actionControlReceived(Action action) {
		String name = action.getName();
		if (BROWSE.equals(name)) {
			return browse(action);
		}
		if (GET_SEARCH_CAPABILITIES.equals(name)) {
			// An empty SearchCaps or SortCaps string tells the control point that no search or
			// sort is supported.
			action.setArgumentValue("SearchCaps", "");
			return true;
		}
		if (GET_SORT_CAPABILITIES.equals(name)) {
			action.setArgumentValue("SortCaps", "");
			return true;
		}
		if (GET_SYSTEM_UPDATE_ID.equals(name)) {
			action.setArgumentValue("Id", getSystemUpdateID());
			return true;
		}
		// Any other action name is refused with an invalid-action status.
		action.setStatus(UPnPStatus.INVALID_ACTION);
		return false;
	}

	@Override
	public boolean queryControlReceived(StateVariable stateVar) {
		if (SYSTEM_UPDATE_ID.equals(stateVar.getName())) {
			stateVar.setValue(getSystemUpdateID());
			return true;
		}
		return false;
	}

	private boolean browse(Action action) {
		String objectID = action.getArgumentValue("ObjectID");
		String browseFlag = action.getArgumentValue("BrowseFlag");
		// parseCount gives 0 for a missing value and -1 for text that is not a number; both -1 and
		// parsed negatives like "-5" are rejected just below.
		int startingIndex = parseCount(action.getArgumentValue("StartingIndex"));
		int requestedCount = parseCount(action.getArgumentValue("RequestedCount"));
		if (startingIndex < 0 || requestedCount < 0) {
			action.setStatus(UPnPStatus.INVALID_ARGS);
			return false;
		}

		// A null or unknown ObjectID finds nothing and is answered with error 701.
		ContentNode node = findContentNodeByID(objectID);
		if (node == null) {
			action.setStatus(NO_SUCH_OBJECT, "No such object");
			return false;
		}
		// The request being answered, passed on so each item's protocolInfo can be worked out for
		// it.
		HTTPRequest request = mediaServer.getCurrentRequest();

		DIDLLite didl;
		int totalMatches;
		if (BROWSE_METADATA.equals(browseFlag)) {
			didl = new DIDLLite();
			addToResult(didl, node, request);
			// Metadata covers the object itself, written with its own parentID since this document
			// has none set.
			totalMatches = 1;
		} else if (BROWSE_DIRECT_CHILDREN.equals(browseFlag)) {
			// The directory is filled before its children are counted, so TotalMatches includes
			// them.
			if (node instanceof Directory && !((Directory) node).isUpdated()) {
				((Directory) node).updateDir();
			}
			// Each child is written with this container's ID as parentID, even a child kept under
			// another parent and only listed here.
			didl = new DIDLLite(node.getID());
			totalMatches = node.getNNodes();
			// RequestedCount 0 means all the rest. With 25 children, start 20 and count 10, end is
			// min(25, 30) = 25 and 5 objects are returned; the long sum cannot overflow int. A
			// start at or past the total returns none.
			int end = requestedCount == 0 ? totalMatches : (int) Math.min(totalMatches, (long) startingIndex + requestedCount);
			for (int i = startingIndex; i < end; i++) {
				addToResult(didl, node.getContentNode(i), request);
			}
		} else {
			action.setStatus(UPnPStatus.INVALID_ARGS);
			return false;
		}

		action.setArgumentValue("Result", didl.toString());
		// NumberReturned is what the document actually holds, which can be fewer than requested.
		action.setArgumentValue("NumberReturned", didl.getNContentNodes());
		action.setArgumentValue("TotalMatches", totalMatches);
		action.setArgumentValue("UpdateID", getSystemUpdateID());
		return true;
	}

	private static void addToResult(DIDLLite didl, ContentNode node, HTTPRequest request) {
		if (node instanceof ItemNode) {
			// Items get protocolInfo matched to the request before they are written.
			Resource.updateProtocolInfo((ItemNode) node, null, request);
		} else if (node instanceof Directory && !((Directory) node).isUpdated()) {
			// filled first, so its childCount is the real one
			((Directory) node).updateDir();
		}
		didl.addContentNode(node);
	}

	private static int parseCount(String value) {
		if (value == null || value.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// Content export

	/**
	 * Answers a GET or HEAD of exported content or of a thumbnail; ranges are answered with
	 * the part asked for.
	 */
	public void contentExportRequestReceived(HTTPRequest req) {
		String uri = req.getURI();
		// The query string is cut off first so it cannot end up in the ID.
		int query = uri.indexOf('?');
		if (query != -1) {
			uri = uri.substring(0, query);
		}
		boolean thumbnail = uri.startsWith(CONTENT_EXPORT_TN_URI);
		// E.g. "/ExportContent/tn/1a2b.jpg?x=1" gives thumbnail true, name "1a2b.jpg" and ID
		// "1a2b"; a name without a dot is used whole as the ID.
		String name = uri.substring(thumbnail ? CONTENT_EXPORT_TN_URI.length() : CONTENT_EXPORT_URI.length());
		int dot = name.lastIndexOf('.');
		String id = dot == -1 ? name : name.substring(0, dot);

		ContentNode node = findContentNodeByID(id);
		// Unknown IDs and containers both get 404, since only items have content.
		if (!(node instanceof ItemNode)) {
			req.returnResponse(HTTPStatus.NOT_FOUND);
			return;
		}
		ItemNode item = (ItemNode) node;
		if (thumbnail) {
			// Thumbnails are built anew on each request; when none can be made the answer is 404.
			byte[] data = createThumbnail(item);
			if (data == null) {
				req.returnResponse(HTTPStatus.NOT_FOUND);
				return;
			}
			HTTPResponse res = new HTTPResponse();
			res.setStatusCode(HTTPStatus.OK);
			res.setContentType("image/jpeg");
			res.setHeader("contentFeatures.dlna.org", "DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00d00000000000000000000000000000");
			res.setHeader("transferMode.dlna.org", "Interactive");
			res.setContent(data);
			req.post(res);
			return;
		}

		// The stream opened here is closed in the finally block on every path below.
		InputStream in = item.getContentInputStream();
		if (in == null) {
			req.returnResponse(HTTPStatus.NOT_FOUND);
			return;
		}
		try {
			HTTPResponse res = new HTTPResponse();
			res.setStatusCode(HTTPStatus.OK);
			res.setContentType(item.getMimeType());
			if (item instanceof FormatNode) {
				res.setHeader("contentFeatures.dlna.org", Resource.getDlnaContentFeatures((FormatNode) item, null, req));
			}
			// Images are sent with the Interactive transfer mode, all other types with Streaming.
			res.setHeader("transferMode.dlna.org", item.getMimeType().startsWith("image") ? "Interactive" : "Streaming");
			res.setHeader("Accept-Ranges", "bytes");
			// CyberLink reads a range written "bytes 100-199"; clients write "bytes=100-199"
			String range = req.getHeaderValue("Range");
			if (range != null && range.startsWith("bytes=")) {
				req.setHeader("Range", "bytes " + range.substring(6));
			}
			long length = item.getContentLength();
			// With a known length the stream is sent as is; with 0 or less the whole content is
			// read into memory so its length is the byte count.
			if (length > 0) {
				res.setContentLength(length);
				res.setContentInputStream(in);
			} else {
				res.setContent(IOUtils.readStreamAsByte(in));
			}
			req.post(res);
		} catch (IOException e) {
			// A read failure is answered with 500; the stream is still closed below.
			req.returnResponse(HTTPStatus.INTERNAL_SERVER_ERROR);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// already answered
			}
		}
	}

	/**
	 * A JPEG of at most THUMBNAIL_SIZE pixels a side of a local image or video, or of a song's
	 * album cover, or null.
	 */
	private static byte[] createThumbnail(ItemNode item) {
		// Only items with a file have thumbnails; remote items get none.
		if (!(item instanceof FileItemNode)) {
			return null;
		}
		FileItemNode fileNode = (FileItemNode) item;
		File file = fileNode.getFile();
		String mimeType = fileNode.getMimeType();
		Bitmap bitmap = null;
		try {
			if (mimeType.startsWith("image")) {
				bitmap = decodeImage(fileNode);
			} else if (mimeType.startsWith("video") && file != null && !(file instanceof TelmezoFile)) {
				bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
			} else if (mimeType.startsWith("audio") && fileNode.getTag() instanceof Audio) {
				Album album = ((Audio) fileNode.getTag()).getAlbumObj();
				if (album != null && album.getAlbumArt() != null) {
					bitmap = BitmapFactory.decodeFile(album.getAlbumArt());
				}
			}
		} catch (Exception e) {
			// Any failure to decode ends as null, so the request gets 404.
			bitmap = null;
		}
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width > THUMBNAIL_SIZE || height > THUMBNAIL_SIZE) {
			// E.g. 640x480 gives scale min(0.25, 0.333) = 0.25 and a 160x120 result; Math.max
			// keeps a very thin image from getting a zero side.
			float scale = Math.min((float) THUMBNAIL_SIZE / width, (float) THUMBNAIL_SIZE / height);
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
					Math.max(1, Math.round(height * scale)), true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 85; the response declares image/jpeg for it.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return out.toByteArray();
	}

	/**
	 * Decodes the image subsampled to about twice the thumbnail size.
	 */
	private static Bitmap decodeImage(FileItemNode node) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The first pass reads only the size, so the large image is not decoded in full.
		bounds.inJustDecodeBounds = true;
		InputStream in = node.getContentInputStream();
		if (in == null) {
			return null;
		}
		try {
			BitmapFactory.decodeStream(in, null, bounds);
		} finally {
			in.close();
		}
		int sample = 1;
		// The sample doubles while both sides would stay at least 320. For 2000x1500: 1000x750
		// passes, 500x375 passes, 250 fails, so sample is 4 and the image decodes at 500x375.
		while (bounds.outWidth / (sample * 2) >= THUMBNAIL_SIZE * 2 && bounds.outHeight / (sample * 2) >= THUMBNAIL_SIZE * 2) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		in = node.getContentInputStream();
		// A second stream is needed because the first was read and closed by the bounds pass.
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
