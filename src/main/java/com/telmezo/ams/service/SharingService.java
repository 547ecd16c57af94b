/*
 * Runs the app's sharing back end as an Android service: it owns a UPnP media server with its
 * control point, a content catalogue, a device controller for Apple TV, Roku and Chromecast
 * devices, and a stream proxy, and forwards most calls to one of them. onCreate builds the
 * catalogue, device controller and proxy; initialize() then builds the media server and
 * controller, startSharing() starts everything on a worker thread, and stopSharing() shuts it
 * down. Many calls reach server or controller without a null check, so they need a successful
 * initialize() first. Events go through fire() to two listener sets: remote
 * ISharingServiceListener callbacks and in-process SharingServiceListener objects, which the
 * static instance lets code reach without binding.
 */
package com.telmezo.ams.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import org.cybergarage.net.HostInterface;

import com.telmezo.ams.data.Channel;
import com.telmezo.ams.service.data.Category;
import com.telmezo.ams.service.data.ChannelGroup;
import com.telmezo.ams.service.data.Items;
import com.telmezo.ams.service.data.Layout;
import com.telmezo.ams.service.data.Tab;
import com.telmezo.ams.service.data.Tag;
import com.telmezo.ams.service.data.VideoList;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.airplay.AppleTV;
import com.telmezo.ams.cast.CastDevice;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.upnp.RokuDevice;
import com.telmezo.ams.upnp.UPnP;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.upnp.av.controller.GetPositionInfoResponse;
import com.telmezo.ams.upnp.av.controller.MediaController;
import com.telmezo.ams.upnp.av.server.Directory;
import com.telmezo.ams.upnp.av.server.object.ContentNode;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ResourceUtil;

/**
 * The sharing service. It runs in the application's process: bound through ISharingService by the
 * program's screens, and called as a plain object by the later ones. It owns the media server
 * (IMSServer) with its control point (MediaController), the content catalogue (ContentManager),
 * the device controller and the stream proxy.
 */
public class SharingService extends Service implements ISharingService {

	private static final String TAG = "IMS:SharingService";

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance() returns null before the service
	 * is created and after it is destroyed.
	 */
	private static SharingService instance;

	/**
	 * Static, so listeners added before onCreate are kept. The copy-on-write list lets
	 * sessionStarted iterate while other threads add listeners.
	 */
	private static final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();

	/**
	 * After attachInterface in onCreate, this binder's queryLocalInterface returns this object, so
	 * a client in the same process gets the service itself rather than a proxy.
	 */
	private final Binder binder = new Binder();

	/**
	 * Remote callbacks; RemoteCallbackList drops a callback whose process dies and needs the
	 * beginBroadcast/finishBroadcast pairing used in fire().
	 */
	private final RemoteCallbackList<ISharingServiceListener> listeners = new RemoteCallbackList<ISharingServiceListener>();

	/**
	 * In-process listeners; copy-on-write so fire() can iterate while listeners register or
	 * unregister on other threads.
	 */
	private final List<SharingServiceListener> localListeners = new CopyOnWriteArrayList<SharingServiceListener>();

	/**
	 * Null until initialize() succeeds, and reset to null if construction fails.
	 */
	private IMSServer server;

	private MediaController controller;

	private ContentManager contentManager;

	private DeviceController deviceController;

	private HttpProxy httpProxy;

	/**
	 * Written inside the service lock by the start thread and stopSharing, but read by isSharing
	 * without the lock, so it is volatile.
	 */
	private volatile boolean sharing;

	public static SharingService getInstance() {
		return instance;
	}

	/**
	 * Session listeners register from their constructors, before the service may exist.
	 */
	public static void addSessionListener(SessionListener listener) {
		sessionListeners.add(listener);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Registers this object under the interface's name so the binder can hand it out as a
		// local interface.
		binder.attachInterface(this, ISharingService.class.getName());
		contentManager = new ContentManager();
		deviceController = new DeviceController();
		// The device controller gets its catalogue here, before any discovery can start.
		deviceController.setContentManager(contentManager);
		httpProxy = new HttpProxy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it kills the process; the
		// intent is not used.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public IBinder asBinder() {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Stops sharing before clearing the instance, so stop listeners still run while
		// getInstance() returns this service.
		stopSharing();
		instance = null;
		super.onDestroy();
	}

	// ---- the media server -------------------------------------------------------------------

	@Override
	public synchronized void initialize() throws RemoteException {
		// A second call does not rebuild the server; it only fires the created event again, so a
		// screen that binds late still hears it.
		if (server != null) {
			fireMediaServerCreated();
			return;
		}
		try {
			// The device and service descriptions are read from assets as UTF-8 text; a missing
			// asset throws and lands in the catch below.
			server = new IMSServer(asset("upnp/MediaServer.xml"), asset("upnp/ContentDirectory1.xml"),
					asset("upnp/ConnectionManager1.xml"), asset("upnp/X_MS_MediaReceiverRegistrar1.xml"));
			// The controller and server hold each other, so both links are set before the server
			// is registered for preference changes.
			controller = new MediaController(server.getContentDirectoryService());
			server.setController(controller);
			controller.setServer(server);
			// The server is told about every later change to the default shared preferences.
			PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(server);
		} catch (Exception e) {
			Log.e(TAG, "media server not created", e);
			// Undoes a half-built server so isServerCreated() stays false; on failure no event
			// fires at all.
			server = null;
			return;
		}
		fireMediaServerCreated();
	}

	private String asset(String name) throws java.io.IOException {
		return new String(ResourceUtil.byteContentsOfAsset(this, name), "UTF-8");
	}

	@Override
	public boolean isServerCreated() throws RemoteException {
		return server != null;
	}

	@Override
	public boolean isSharing() throws RemoteException {
		return sharing;
	}

	/**
	 * Starts the media server, the control point, device discovery and the stream proxy on a
	 * worker thread; the listeners hear onSharingStarted, or onSharingOperationFailed.
	 */
	@Override
	public void startSharing(final boolean loadChannels, final boolean initMediaDirectories) throws RemoteException {
		// Each call starts its own thread, so the binder call returns at once and the outcome
		// arrives only through listener events.
		new Thread("SharingStart") {
			@Override
			public void run() {
				try {
					// Holding the service lock keeps initialize() and stopSharing() from running
					// in the middle of the start sequence.
					synchronized (SharingService.this) {
						// Without a server, only the catalogue, discovery and proxy start, and
						// sharing is still set to true.
						if (server != null) {
							server.start(loadChannels, initMediaDirectories);
							controller.start();
						}
						// The catalogue reloads only when channels are asked for and the network
						// is up.
						if (loadChannels && NetworkUtil.isOnline()) {
							// the later screens' catalogue (channels, tabs, groups)
							contentManager.reloadContent();
						}
						deviceController.startDeviceDiscovery();
						httpProxy.start();
						// Set only after every step above has returned; if one throws, the steps
						// already run stay started and the failure event fires.
						sharing = true;
					}
					// keeps the process in the foreground while sharing
					startService(new Intent().setComponent(KeepAliveService.KA_SERVICE_COMPONENT));
					fireSharingStarted();
				} catch (Exception e) {
					Log.e(TAG, "sharing not started", e);
					fireSharingOperationFailed(com.telmezo.ams.AmsEvent.SharingError.START_FAILED);
				}
			}
		}.start();
	}

	@Override
	public synchronized void stopSharing() {
		try {
			if (controller != null) {
				controller.stop();
			}
			if (server != null) {
				server.stop();
			}
			// The device controller and proxy exist from onCreate, so they need no null check
			// here, unlike the controller and server.
			deviceController.stopDeviceDiscovery();
			httpProxy.stop();
			sharing = false;
			stopService(new Intent().setComponent(KeepAliveService.KA_SERVICE_COMPONENT));
		} catch (Exception e) {
			Log.e(TAG, "sharing not stopped", e);
			fireSharingOperationFailed(com.telmezo.ams.AmsEvent.SharingError.STOP_FAILED);
			// On failure no stopped event fires, and sharing keeps its earlier value if the
			// exception came before it was cleared.
			return;
		}
		fireSharingStopped();
	}

	/**
	 * @param ip the address as WifiInfo gives it, low byte first
	 */
	@Override
	public void setServerIp(int ip) throws RemoteException {
		HostInterface.setInterface(android.text.format.Formatter.formatIpAddress(ip));
	}

	@Override
	public void clearConnectionType() throws RemoteException {
		NetworkUtil.clearConnectionType();
	}

	@Override
	public void search() {
		// Before initialize() only the device controller searches.
		if (controller != null) {
			// renderers that no longer answer leave the list
			controller.pingRenderers();
			controller.search();
		}
		deviceController.search();
	}

	@Override
	public int getPid() throws RemoteException {
		return android.os.Process.myPid();
	}

	@Override
	public void sessionStarted(String gwSessionId) throws RemoteException {
		// The gateway session id goes into both static holders before session listeners run, so
		// listeners can already use either.
		UPnP.gwSessionId = gwSessionId;
		RemoteGateway.gwSessionId = gwSessionId;
		for (SessionListener listener : sessionListeners) {
			listener.onSessionStarted(gwSessionId);
		}
	}

	@Override
	public void setYoutubeDS(boolean directStreaming) throws RemoteException {
		com.telmezo.ams.youtube.Config.directStreaming = directStreaming;
	}

	@Override
	public void setFormulasLastUpdate(long lastUpdate) throws RemoteException {
		com.telmezo.ams.youtube.URLHelper.formulasLastUpdate = lastUpdate;
	}

	@Override
	public void changeProgress(final int progress) {
		// Startup progress goes to remote and local listeners alike.
		fire(new Event() {
			public void fire(ISharingServiceListener l) throws RemoteException { l.onStartupProgressChange(progress); }
			public void fire(SharingServiceListener l) { l.onStartupProgressChange(progress); }
		});
	}

	// ---- listeners --------------------------------------------------------------------------

	@Override
	public void registerSharingListener(ISharingServiceListener listener) throws RemoteException {
		listeners.register(listener);
	}

	@Override
	public void unregisterSharingListener(ISharingServiceListener listener) throws RemoteException {
		listeners.unregister(listener);
	}

	public void registerSharingListener(SharingServiceListener listener) {
		// The contains check keeps one listener from being added twice and so from hearing each
		// event twice.
		if (!localListeners.contains(listener)) {
			localListeners.add(listener);
		}
	}

	public void unregisterSharingListener(SharingServiceListener listener) {
		localListeners.remove(listener);
	}

	/**
	 * One event object carries the call for both listener kinds, so fire() can deliver it to each
	 * set in turn.
	 */
	private interface Event {
		void fire(ISharingServiceListener listener) throws RemoteException;

		void fire(SharingServiceListener listener);
	}

	private void fire(Event event) {
		// The lock is needed because RemoteCallbackList allows only one broadcast at a time. A
		// RemoteException from one callback is ignored so the rest still hear the event.
		synchronized (listeners) {
			for (int i = listeners.beginBroadcast() - 1; i >= 0; i--) {
				try {
					event.fire(listeners.getBroadcastItem(i));
				} catch (RemoteException e) {
				}
			}
			// Must follow every beginBroadcast, or the next broadcast fails.
			listeners.finishBroadcast();
		}
		// Local listeners hear each event after all remote ones, on the caller's thread.
		for (SharingServiceListener listener : localListeners) {
			event.fire(listener);
		}
	}

	private void fireMediaServerCreated() {
		fire(new Event() {
			public void fire(ISharingServiceListener l) throws RemoteException { l.onMediaServerCreated(); }
			public void fire(SharingServiceListener l) { l.onMediaServerCreated(); }
		});
	}

	private void fireSharingStarted() {
		fire(new Event() {
			public void fire(ISharingServiceListener l) throws RemoteException { l.onSharingStarted(); }
			public void fire(SharingServiceListener l) { l.onSharingStarted(); }
		});
	}

	private void fireSharingStopped() {
		fire(new Event() {
			public void fire(ISharingServiceListener l) throws RemoteException { l.onSharingStopped(); }
			public void fire(SharingServiceListener l) { l.onSharingStopped(); }
		});
	}

	private void fireSharingOperationFailed(final int errorCode) {
		fire(new Event() {
			public void fire(ISharingServiceListener l) throws RemoteException { l.onSharingOperationFailed(errorCode); }
			public void fire(SharingServiceListener l) { l.onSharingOperationFailed(errorCode); }
		});
	}

	@Override
	public void deviceAdded(final String deviceType, final ParcelableDevice device) {
		synchronized (listeners) {
			for (int i = listeners.beginBroadcast() - 1; i >= 0; i--) {
				try {
					listeners.getBroadcastItem(i).onDeviceAdded(deviceType, device);
				} catch (RemoteException e) {
				}
			}
			listeners.finishBroadcast();
		}
	}

	@Override
	public void deviceRemoved(final String deviceType, final ParcelableDevice device) {
		synchronized (listeners) {
			for (int i = listeners.beginBroadcast() - 1; i >= 0; i--) {
				try {
					listeners.getBroadcastItem(i).onDeviceRemoved(deviceType, device);
				} catch (RemoteException e) {
				}
			}
			listeners.finishBroadcast();
		}
	}

	/**
	 * A device found by the device controller: the later screens get the device, the program's
	 * screens its parcelable form.
	 */
	public void deviceAdded(final Device device) {
		for (SharingServiceListener listener : localListeners) {
			listener.onDeviceAdded(device);
		}
		deviceAdded(device.getDeviceType(), new ParcelableDevice(device.getUDN(), device.getFriendlyName()));
	}

	public void deviceRemoved(final Device device) {
		for (SharingServiceListener listener : localListeners) {
			listener.onDeviceRemoved(device);
		}
		deviceRemoved(device.getDeviceType(), new ParcelableDevice(device.getUDN(), device.getFriendlyName()));
	}

	// ---- items of the media server ----------------------------------------------------------

	@Override
	public ControllerItem createSingleItem(Uri uri, String mimeType) throws RemoteException {
		return server.createSingleItem(uri, mimeType);
	}

	/**
	 * Items shared in this session, in the order the gateway reads them: local photos, music and
	 * videos, then network photos, music and videos.
	 */
	@Override
	public int[] getItemsCount() throws RemoteException {
		// Six slots, all starting at zero; only the three local slots are ever filled here, and a
		// missing directory counts 0. With 12 images, 3 songs and no video directory the result is
		// {12, 3, 0, 0, 0, 0}.
		int[] counts = new int[6];
		if (server != null) {
			String[] local = { "Images", "Audio", "Videos" };
			for (int i = 0; i < local.length; i++) {
				Directory dir = server.getMediaDirectories().get(local[i]);
				counts[i] = dir == null ? 0 : dir.getNChildNodes();
			}
		}
		return counts;
	}

	@Override
	public ControllerItem getItem(String nodeId) throws RemoteException {
		return controller.getItem(nodeId);
	}

	@Override
	public ControllerItem[] getItemsById(String id, boolean flatten) throws RemoteException {
		return getItemsByIdInRange(id, flatten, -1, -1);
	}

	/**
	 * A node of the media server, or else a list of the catalogue's layout of that id (the later
	 * screens start the player with a layout id).
	 */
	@Override
	public ControllerItem[] getItemsByIdInRange(String id, boolean flatten, int start, int end) throws RemoteException {
		ControllerItem[] items = controller.getItems(id, flatten, start, end);
		// The catalogue is searched only when the media server has no items for the id and the id
		// is not null.
		List<FeedItem> layout = items.length == 0 && id != null ? contentManager.getItemsByLayoutId(id) : null;
		if (layout == null || layout.isEmpty()) {
			return items;
		}
		// A negative start means 0, and a negative end means the list's end; an end past the list
		// is clipped. With 5 items, start 2 and end 10 give items 2 to 4.
		layout = layout.subList(Math.max(start, 0), end < 0 ? layout.size() : Math.min(end, layout.size()));
		items = new ControllerItem[layout.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = toControllerItem(layout.get(i));
		}
		return items;
	}

	@Override
	public int getItemsCountById(String id) throws RemoteException {
		int count = controller.getItemsCount(id);
		// The same fallback as above: when the media server counts nothing, the count is the size
		// of the catalogue layout with that id.
		return count == 0 && id != null ? contentManager.getItemsByLayoutId(id).size() : count;
	}

	@Override
	public String getChildCount(String id) throws RemoteException {
		return controller.getChildCount(id);
	}

	@Override
	public int updateRemoteService(String id, int startIndex, String query) throws RemoteException {
		try {
			return server.updateRemoteDir(id, startIndex, query);
		} catch (Exception e) {
			// Only the message crosses the binder; the cause's type and stack stay behind.
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public void clearRemoteService(String id) throws RemoteException {
		server.clearDir(id);
	}

	@Override
	public String updateNowPlaying(String nodeId, String mimeType, int sourceType, String parentId) throws RemoteException {
		return server.updateNowPlaying(nodeId, mimeType, sourceType, parentId, null);
	}

	@Override
	public Channel[] getChannels() throws RemoteException {
		return server.getChannels();
	}

	@Override
	public boolean isPS() throws RemoteException {
		return server.getPS() != -2;
	}

	@Override
	public void loginChannel(String code) throws RemoteException {
		server.loginChannel(code);
	}

	@Override
	public void logoutChannel(String code) throws RemoteException {
		server.logoutChannel(code);
	}

	@Override
	public void onServerNameChanged(String name) throws RemoteException {
		if (server != null) {
			server.setFriendlyName(name);
		}
	}

	// ---- renderers --------------------------------------------------------------------------

	@Override
	public String getCurrentMediaServerUDN() throws RemoteException {
		return controller.getCurrentMediaServerUDN();
	}

	@Override
	public ParcelableDevice[] getMediaServers() throws RemoteException {
		return controller.getMediaServers();
	}

	/**
	 * @param id a server's UDN when deviceChanged (its root is browsed), else an object of the
	 *            server browsed last
	 */
	@Override
	public ControllerItem[] browseMediaServer(String id, boolean deviceChanged) throws RemoteException {
		try {
			return controller.browseMediaServer(id, deviceChanged);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public String playItemById(String udn, String nodeId, int mode) throws RemoteException {
		return controller.play(udn, nodeId, mode);
	}

	@Override
	public void pause(String udn) throws RemoteException {
		controller.pause(udn);
	}

	@Override
	public void resume(String udn) throws RemoteException {
		controller.resume(udn);
	}

	@Override
	public void stop(String udn) throws RemoteException {
		controller.stopPlayback(udn);
	}

	@Override
	public void seek(String udn, int position) throws RemoteException {
		controller.seek(udn, position);
	}

	@Override
	public int volumeUp(String udn, int step) throws RemoteException {
		return controller.increaseVolume(udn, step);
	}

	@Override
	public int volumeDown(String udn, int step) throws RemoteException {
		// Volume down is volume up with the step negated, so a step of 5 becomes -5.
		return controller.increaseVolume(udn, -step);
	}

	@Override
	public GetPositionInfoResponse getPositionInfo(String udn, int previousPosition) throws RemoteException {
		return controller.getPositionInfo(udn, previousPosition);
	}

	@Override
	public boolean playWelcomePicture(String udn) {
		// the later screens' devices are the device controller's
		if (deviceController.getDeviceByUDN(udn) != null) {
			return deviceController.playWelcomePicture(udn);
		}
		return controller.playWelcomePicture(udn);
	}

	@Override
	public ParcelableDevice[] getParcelableRenderers() throws RemoteException {
		// no UPnP renderers before initialize() made the media controller
		List<ParcelableDevice> renderers = new ArrayList<ParcelableDevice>(
				controller != null ? Arrays.asList(controller.getRenderers()) : new ArrayList<ParcelableDevice>());
		for (Device device : deviceController.getRenderers()) {
			// Only Apple TV, Roku and Chromecast devices are added from the device controller; its
			// other renderers are left out of this list.
			if (isPlayedByDeviceController(device)) {
				ParcelableDevice renderer = new ParcelableDevice(device.getUDN(), device.getFriendlyName());
				renderer.setAppleTV(device instanceof AppleTV);
				renderers.add(renderer);
			}
		}
		return renderers.toArray(new ParcelableDevice[renderers.size()]);
	}

	// ---- the later screens: catalogue and devices -------------------------------------------

	/**
	 * The Apple TV, Rokus and Chromecasts: the device controller's alone, not the media controller's.
	 */
	public static boolean isPlayedByDeviceController(Device device) {
		return device instanceof AppleTV || device instanceof RokuDevice || device instanceof CastDevice;
	}


	public MediaController getMediaController() {
		return controller;
	}

	public ContentManager getContentManager() {
		return contentManager;
	}

	public DeviceController getDeviceController() {
		return deviceController;
	}

	public Device[] getRenderers() {
		return deviceController.getRenderers();
	}

	public Device getDeviceByUDN(String udn) {
		return deviceController.getDeviceByUDN(udn);
	}

	public FeedItem getItemById(String id) {
		return contentManager.getItemById(id);
	}

	public com.telmezo.ams.service.data.Channel getChannelById(int channelId) {
		return contentManager.getChannelById(channelId);
	}

	/**
	 * @param channelId the id as text; text that is no number, such as "unknown", finds nothing
	 */
	public com.telmezo.ams.service.data.Channel getChannelById(String channelId) {
		try {
			// "42" finds channel 42; text that parseInt rejects returns null instead of throwing.
			return contentManager.getChannelById(Integer.parseInt(channelId));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The channel an item came from; a channel that the catalogue doesn't list gets a temporary
	 * one.
	 */
	public com.telmezo.ams.service.data.Channel getOriginalChannel(FeedItem item) {
		com.telmezo.ams.service.data.Channel channel = contentManager.getChannelById(item.getChannelId());
		// An id missing from the catalogue gets a channel from addChannel, so this method never
		// returns null on that path.
		return channel != null ? channel : contentManager.addChannel(item.getChannelId());
	}

	/**
	 * A catalogue item as the program's screens show and play it: its details, with its channel.
	 */
	public ControllerItem toControllerItem(FeedItem feedItem) {
		com.telmezo.ams.service.data.Channel original = getOriginalChannel(feedItem);
		Channel channel = new Channel();
		channel.setChannelId(original.getChannelId());
		// A channel without a code uses its id as text: channel 17 gets the code "17".
		channel.setCode(original.getCode() != null ? original.getCode() : String.valueOf(original.getChannelId()));
		channel.setTitle(original.getTitle());
		channel.setChannelType(original.getChannelType());
		channel.setIconUrl(original.getIconUrl());
		channel.setSmallIconUrl(original.getSmallIconUrl());
		ControllerItem item = new ControllerItem();
		item.setNodeId(feedItem.getId());
		item.setChannel(channel);
		item.setTitle(feedItem.getTitle());
		item.setMediaType(feedItem.getContentType());
		item.setResource(feedItem.getUrl());
		item.setSourceType(2);
		item.setDuration(feedItem.getDuration());
		item.setThumbnail(feedItem.getThumbnailUrl());
		item.setBigThumbnail(feedItem.getBigThumbnailUrl());
		item.setDisplayDate(feedItem.getRecency());
		item.setDescription(feedItem.getDescription());
		item.setViewCount(feedItem.getViewCount());
		item.setRating(feedItem.getRating());
		item.setDirectLink(feedItem.getDirectLink());
		item.setDirectorName(feedItem.getDirectorName());
		item.setStars(feedItem.getStars());
		item.setStoryBy(feedItem.getStoryBy());
		item.setReleaseDate(feedItem.getReleaseDate());
		item.setPageUrl(feedItem.getPageUrl());
		item.setChannelIcon(feedItem.getDensityDependantChannelIcon());
		return item;
	}

	/**
	 * A node of the media server as the device controller plays it: a link of no channel, alone
	 * in a layout of its id (as ContentManager.createSingleItem makes one). A song's thumbnail is
	 * its album art on the media server, which a TV can fetch.
	 */
	public FeedItem toFeedItem(final ControllerItem item) {
		// Without a server, or for an id the content directory doesn't hold, there is no node and
		// so no album art.
		ContentNode node = server == null ? null : server.getContentDirectoryService().findContentNodeByID(item.getNodeId());
		final String albumArt = node == null ? null : node.getPropertyValue("upnp:albumArtURI");
		FeedItem feedItem = new FeedItem() {
			{
				setId(item.getNodeId());
				setTitle(item.getTitle());
				// The anonymous subclass's initializer sets the item's fields directly rather than
				// through setters.
				url = item.getResource();
				contentType = item.getMediaType();
				duration = item.getDuration();
				// Album art from the media server wins over the item's own thumbnail.
				thumbnailUrl = albumArt != null ? albumArt : item.getThumbnail();
				bigThumbnailUrl = item.getBigThumbnail();
				description = item.getDescription();
			}
		};
		// The layout, keyed by the node id, holds this one item; only the item is returned.
		Layout layout = new Layout();
		layout.setId(item.getNodeId());
		layout.addItem(feedItem);
		return feedItem;
	}

	public boolean isMovieItem(FeedItem item) {
		// An item's layout decides before its channel's type.
		if (item.getLayout() != null) {
			return item.getLayout().isMovie();
		}
		return getOriginalChannel(item).getChannelType() == com.telmezo.ams.service.data.Channel.Type.MOVIE;
	}

	public boolean isSeriesItem(FeedItem item) {
		return getOriginalChannel(item).isSeries();
	}

	public void invalidateVideoList(String id) {
		contentManager.invalidateVideoList(id);
	}

	public List<Category> getCategories(int channelId, boolean forceReload) {
		return contentManager.getCategories(channelId, forceReload);
	}

	public ChannelGroup getChannelGroupByTitle(String title) {
		return contentManager.getChannelGroupByTitle(title);
	}

	public VideoList getItems(String link, boolean forceReload) {
		return contentManager.getItemsByLink(link, forceReload);
	}

	public VideoList getItems(String categoryId, int index, boolean forceReload) {
		return contentManager.getItemsByCategoryId(categoryId, index, forceReload);
	}

	public VideoList search(String keywords, String videoListId) {
		return contentManager.search(keywords, videoListId);
	}

	public VideoList getRelated(String itemId) {
		return contentManager.getRelated(itemId);
	}

	public Items loadMoreItems(String link) {
		return contentManager.loadMoreItems(link);
	}

	public List<Tab> getTabs() {
		return contentManager.getTabs();
	}

	public Tag getTag(String name) {
		return contentManager.getTag(name);
	}

	public String[] getSignUpImageUrls() {
		return contentManager.getSignUpImageUrls();
	}

	public void markDirtyContent() {
		contentManager.markDirtyContent();
	}

	public boolean isDirtyContent() {
		return contentManager.isDirtyContent();
	}

	public void markDirtyVideoData() {
		contentManager.markDirtyHomeData();
	}

	/**
	 * Fetches the channel configuration from the gateway again.
	 */
	public void reloadContent() {
		contentManager.reloadContent();
	}
}
