/*
 * Runs a UPnP media server on an Android device that publishes the phone's pictures, music and
 * videos, along with a list of remotely fetched channels, as a content directory tree. start
 * either builds that tree through initMediaDirectories or refreshes the local directories already
 * built. It then sets an advertiser on a mobile connection, or otherwise sends SSDP searches and
 * starts the base server. The mediaDirectories map and the channels list are written during
 * initialization and read later by getChannels, updateDirectory, clearDir and updateRemoteDir. GET
 * requests whose URI contains "/webaccess/" or "/json/" are rendered through output formats, and
 * updateNowPlaying, clearAllNowPlaying and repair manage four now-playing containers that are
 * looked up by fixed IDs.
 */
package com.telmezo.ams.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import org.cybergarage.http.HTTPHeader;
import com.telmezo.ams.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.net.HostInterface;
import com.telmezo.ams.service.audio.AudioDirectory;
import com.telmezo.ams.service.photo.PhotoDirectory;
import com.telmezo.ams.service.remote.RemoteDirectory;
import com.telmezo.ams.service.video.VideoDirectory;
import com.telmezo.ams.upnp.UPnP;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.upnp.av.controller.MediaController;
import com.telmezo.ams.upnp.format.Format;
import com.telmezo.ams.upnp.av.server.Directory;
import com.telmezo.ams.upnp.av.server.HTMLOutputFormat;
import com.telmezo.ams.upnp.av.server.JSONOutputFormat;
import com.telmezo.ams.upnp.av.server.MediaServer;
import com.telmezo.ams.upnp.av.server.OutputFormat;
import com.telmezo.ams.upnp.av.server.object.ContainerNode;
import com.telmezo.ams.upnp.av.server.object.ContentNode;
import com.telmezo.ams.upnp.av.server.object.ContentProperty;
import com.telmezo.ams.upnp.av.server.object.item.FormatNode;
import com.telmezo.ams.upnp.av.server.object.item.ItemNode;
import org.cybergarage.upnp.device.Advertiser;
import org.cybergarage.upnp.device.InvalidDescriptionException;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.IOUtils;
import com.telmezo.ams.util.LogWrapper;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ParamCrypt;
import com.telmezo.ams.util.ResourceUtil;
import com.telmezo.ams.util.StringUtil;
import com.telmezo.ams.wibi.WibiSessionManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also listens for shared-preference changes, so the advertised friendly name follows the
 * server-name setting without a restart.
 */
public class IMSServer extends MediaServer implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final static String TAG = "IMSServer";
    /**
     * createFormat prepends this package name to each simple name in iSupportedFormats before
     * loading the class.
     */
    private final static String AMS_FORMATS_PACKAGE = "com.telmezo.ams.upnp.format";
    /**
     * sendMSearchPackets repeats the full round of searches over iSearchDeviceTypesList this many
     * times.
     */
    private final static int MSEARCH_REQUESTS_REPEAT_COUNT = 2;
    private Context iAppContext = null;
    /**
     * Rebuilt from an empty list on every initMediaDirectories call; it stays null until the first
     * call.
     */
    private List<Channel> channels;
    /**
     * Keys are "Images", "Audio" and "Videos" for the local directories, plus each remote
     * channel's root ID such as "19", "20" or "100". start, updateDirectory and clearDir rely on
     * these exact keys.
     */
    private Map<String, Directory> mediaDirectories = new HashMap<String, Directory>();
    private String iDefaultServerName = AmsApplication.getContext().getString(R.string.lstr_default_server_name);
    /**
     * These are the search targets that ssdpSearch posts one request for each.
     */
    private String[] iSearchDeviceTypesList = new String[] {"urn:schemas-upnp-org:device:MediaRenderer:1", "urn:schemas-upnp-org:device:MediaServer:1"};
    /**
     * Simple class names that are resolved reflectively at construction; a name whose class cannot
     * be loaded or instantiated is skipped, so the list may register fewer formats than it names.
     */
    private String[] iSupportedFormats = new String[] {"JPEGFormat", "PNGFormat", "GIFFormat",
            "MP3Format", "MPEGAudioFormat", "WindowsAudioFormat", "MPEGVideoFormat",
            "MPEG2VideoFormat", "AVIFormat", "ThreeGPPFormat", "QuicktimeFormat", "WindowsVideoFormat"};
    /**
     * Injected through setController and read by updateNowPlaying when source is 3, to find nodes
     * on the currently selected media server.
     */
    private MediaController controller;
    /**
     * Set to true only while start refreshes already built directories, and reset afterwards;
     * isInitializing reports it.
     */
    private boolean initializing = false;

	/**
	 * Progress codes passed to the sharing service's changeProgress by initMediaDirectories as
	 * each stage begins, ending with COMPLETED.
	 */
	public static class Status {
		public static final int INITIALIZING= -1;
		public static final int COMPLETED = 100;
		public static final int PHONE_PICTURES = 0;
		public static final int PHONE_MUSIC = 1;
		public static final int PHONE_VIDEOS = 2;
		public static final int FACEBOOK = 3;
		public static final int PICASA = 4;
        public static final int CHANNELS = 5;
	}

    /**
     * Captures the application context and registers the supported formats, so both are ready
     * before start is ever called.
     */
    public IMSServer(String serverDescriptionString, String contentDirectorySCPD, String connectionManagerSCPD, String mediaReceiverRegisterSCPD) throws InvalidDescriptionException {
        super(serverDescriptionString, contentDirectorySCPD, connectionManagerSCPD, mediaReceiverRegisterSCPD);
        iAppContext = AmsApplication.getContext();
        initFormats();
    }

    /**
     * Appends the device maker and model in brackets to the stored name. For example, a stored
     * name "Den" on maker M and model X becomes "Den [M X]"; with no stored value, the default
     * server-name string is used instead.
     */
    private void setFriendlyNameFromPreferences() {
        Context c = AmsApplication.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String friendly = prefs.getString("serverNamePref", c.getString(R.string.lstr_default_server_name));
        friendly += " [" + Build.MANUFACTURER + " " + Build.MODEL + "]";
        setFriendlyName(friendly);
    }

    /**
     * loadChannels only matters when initMediaDirectories is true. It returns true on a mobile
     * connection, because the base server start is skipped there; otherwise it returns the base
     * class's start result.
     */
    public boolean start(boolean loadChannels, boolean initMediaDirectories) {
        setFriendlyNameFromPreferences();
        boolean flag = true;
        // A full build discards and recreates every directory and channel.
        if (initMediaDirectories) {
            initMediaDirectories(iAppContext.getContentResolver(), loadChannels);
        } else {
            // The refresh path reuses the directories from an earlier full build and only rescans
            // those whose updated flag is set. It clears the flag before rescanning, so a later
            // start does not repeat the same rescan.
            initializing = true;
            try {
                AudioDirectory audioDirectory = (AudioDirectory) mediaDirectories.get("Audio");
                if (audioDirectory.isUpdated()) {
                    audioDirectory.setUpdated(false);
                    audioDirectory.updateDir();
                }
                PhotoDirectory photoDirectory = (PhotoDirectory) mediaDirectories.get("Images");
                if (photoDirectory.isUpdated()) {
                    photoDirectory.setUpdated(false);
                    photoDirectory.updateDir();
                }
                VideoDirectory videoDirectory = (VideoDirectory) mediaDirectories.get("Videos");
                if (videoDirectory.isUpdated()) {
                    videoDirectory.setUpdated(false);
                    videoDirectory.updateDir();
                }
            } catch (Exception ex) {
                Log.w(TAG, "error starting ims server.", ex);
            }
            
            /*
            * fixes unresolved host addresses in the now playing folders
            * */
            updateAllNowPlaying();
            
            initializing = false;
        }
        // On a mobile connection only an Advertiser is attached; no searches are sent and
        // super.start is not called.
        if (NetworkUtil.ConnectionType.MOBILE.equals(NetworkUtil.getConnectionType())) {
            setAdvertiser(new Advertiser(this));
        } else {
            // A failed search is logged as a warning and does not prevent the base server from
            // starting.
            try {
                sendMSearchPackets(MSEARCH_REQUESTS_REPEAT_COUNT);
            } catch (Exception ex) {
                Log.w(TAG, "warning: " + ex.getMessage());
            }
            flag = super.start();
        }

        return flag;
    }

    /**
     * With a repeatCount of 2 and two device types, this posts four search requests in total.
     */
    private void sendMSearchPackets(int repeatCount) {
        for(int i = 0; i < repeatCount; i++) {
            ssdpSearch(this.iSearchDeviceTypesList);
        }
    }

    /**
     * Posts one search request per device type, each passing the value 10 through to
     * postSearchRequest.
     */
    private void ssdpSearch(String[] searchDeviceTypesList) {
        for (String searchTarget : searchDeviceTypesList) {
            postSearchRequest(searchTarget, 10);
        }
    }

    /**
     * Formats are added in the order listed in iSupportedFormats.
     */
    private void initFormats() {
        for (String formatName : iSupportedFormats) {
            Format format = createFormat(formatName);
            if (format != null) {
                addFormat(format);
            }
        }
    }

    /**
     * Loads the class reflectively and calls its no-argument constructor. Instantiation, access
     * and class-not-found errors are logged at debug level and produce null, which initFormats
     * skips.
     */
    private static Format createFormat(String formatName) {
        Format format = null;
        Class<Format> classDefinition;
        try {
            classDefinition = (Class<Format>) Class.forName(AMS_FORMATS_PACKAGE + "." + formatName);
            format = classDefinition.newInstance();
        } catch (InstantiationException e) {
            LogWrapper.d(TAG, e.toString());
        } catch (IllegalAccessException e) {
            LogWrapper.d(TAG, e.toString());
        } catch (ClassNotFoundException e) {
            LogWrapper.d(TAG, "Format class def not found for name: " + formatName);
        }

        return format;
    }

    @Override
    public synchronized byte[] getImageData(String uri) {
        byte[] data = null;
        if (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        try {
            if (iAppContext != null) {
                data = ResourceUtil.byteContentsOfAsset(iAppContext, uri);
            }
        } catch (IOException e) {
        }
        return data;
    }
    
    /**
     * Builds the whole content tree from scratch in stages: pictures, audio and videos containers,
     * each holding a local directory, then four local channels and optionally remote channels.
     * Every remote channel that is allowed and has a positive ID gets its own RemoteDirectory.
     * Progress is reported before each stage.
     */
    private void initMediaDirectories(ContentResolver contentResolver, boolean loadChannels) {
        // Both the base server's registered directories and the local map are cleared, so repeated
        // calls do not leave stale or duplicate directories behind.
        removeAllContentDirectories();
        mediaDirectories.clear();
        channels = new LinkedList<Channel>();
        
        // Exceptions from progress reporting are ignored so that reporting can never abort the
        // build.
        try {
            AmsApplication.getApplication().getSharingService().changeProgress(Status.PHONE_PICTURES);
        } catch (Exception e) {}
        ContainerNode pictures = new ContainerNode();
        pictures.setTitle(iAppContext.getString(R.string.lstr_feed_title_images));
        // These fixed node IDs are also used as root IDs by the local channels below ("18", "1",
        // "25"), linking each channel to its directory.
        pictures.setID("16");
        getContentDirectoryService().getRootNode().addContentNode(pictures);

        PhotoDirectory photoDirectory = new PhotoDirectory(iAppContext.getString(R.string.lstr_feed_title_phone_images));
        photoDirectory.setID("18");
        photoDirectory.setUPnPClass("object.container.storageFolder");
        pictures.addContentNode(photoDirectory);
        mediaDirectories.put("Images", photoDirectory);
        addContentDirectory(photoDirectory);
        
        try {
            AmsApplication.getApplication().getSharingService().changeProgress(Status.PHONE_MUSIC);
        } catch (Exception e) {}
        ContainerNode audio = new ContainerNode();
        audio.setTitle(iAppContext.getString(R.string.lstr_feed_audio));
        audio.setID("23");
        getContentDirectoryService().getRootNode().addContentNode(audio);

        AudioDirectory audioDirectory = new AudioDirectory(iAppContext.getString(R.string.lstr_feed_title_phone_music));
        audioDirectory.setID("1");
        audioDirectory.setUPnPClass("object.container.storageFolder");
        audio.addContentNode(audioDirectory);
        mediaDirectories.put("Audio", audioDirectory);
        addContentDirectory(audioDirectory);
        
        try {
            AmsApplication.getApplication().getSharingService().changeProgress(Status.PHONE_VIDEOS);
        } catch (Exception e) {}
        ContainerNode videos = new ContainerNode();
        videos.setTitle(iAppContext.getString(R.string.lstr_feed_videos));
        videos.setID("15");
        getContentDirectoryService().getRootNode().addContentNode(videos);

        // The four local channels use negative IDs, which keeps them out of the RemoteDirectory
        // loop below, since that loop only handles IDs above zero.
        Channel myImages = new Channel();
        myImages.setChannelId(-1);
        myImages.setCode(String.valueOf(-1));
        myImages.setSelectorClass("PhotoSelector");
        myImages.setSupportsSearch(false);
        myImages.setTitle(iAppContext.getString(R.string.lstr_feed_title_my_photos));
        myImages.setPhotoStorage(true);
        myImages.setAllowed(true);
        myImages.setRootId("18");
        
        Channel myMusic = new Channel();
        myMusic.setChannelId(-2);
        myMusic.setCode(String.valueOf(-2));
        myMusic.setSelectorClass("MusicSelector");
        myMusic.setSupportsSearch(false);
        myMusic.setTitle(iAppContext.getString(R.string.lstr_feed_title_my_music));
        myMusic.setPhotoStorage(false);
        myMusic.setAllowed(true);
        myMusic.setRootId("1");
        
        Channel myMovies = new Channel();
        myMovies.setChannelId(-3);
        myMovies.setCode(String.valueOf(-3));
        myMovies.setSelectorClass("VideoSelector");
        myMovies.setSupportsSearch(false);
        myMovies.setTitle(iAppContext.getString(R.string.lstr_feed_title_my_videos));
        myMovies.setPhotoStorage(false);
        myMovies.setAllowed(true);
        myMovies.setRootId("25");

        
        Channel myNetwork = new Channel();
        myNetwork.setChannelId(-4);
        myNetwork.setCode(String.valueOf(-4));
        myNetwork.setSelectorClass("NetworkSelector");
        myNetwork.setSupportsSearch(false);
        myNetwork.setTitle(iAppContext.getString(R.string.lstr_my_network_title));
        myNetwork.setPhotoStorage(false);
        myNetwork.setAllowed(true);
        myNetwork.setRootId("17");

        VideoDirectory videoDirectory = new VideoDirectory(iAppContext.getString(R.string.lstr_feed_title_phone_videos));
        videoDirectory.setID("25");
        videoDirectory.setUPnPClass("object.container.storageFolder");
        videos.addContentNode(videoDirectory);
        mediaDirectories.put("Videos", videoDirectory);
        addContentDirectory(videoDirectory);

        // position is where the local channels are inserted, autoId numbers the root IDs of
        // ordinary remote channels from 100 upward, and groupName is copied onto the local
        // channels.
        int position = 0;
        int autoId = 100;
        String groupName = "PERSONAL";

        if (loadChannels) {

            try {
                AmsApplication.getApplication().getSharingService().changeProgress(Status.CHANNELS);
            } catch (Exception e) {
            }

            // Remote channels are fetched only when the device reports being online; otherwise the
            // list ends up holding just the four local channels.
            if (NetworkUtil.isOnline()) {
                String carrierName = null;
                try {

                    // Attempt to retrieve user SIM card operator
                    TelephonyManager telephonyManager =
                            (TelephonyManager) AmsApplication.getContext()
                                    .getSystemService(Context.TELEPHONY_SERVICE);

                    // Any failure reading the SIM operator leaves carrierName null, and the "o"
                    // property is then omitted.
                    carrierName = telephonyManager.getSimOperator();
                } catch (Exception e) {
                }

                try {

                    String baseUrl = RemoteGateway.appBase();

                    // The request parameters are set as properties under single-letter keys, then
                    // encrypted into the URL path together with the ".browse" suffix.
                    AmsProperties p = AmsProperties.getDefaultInstance();
                    p.setProperty("a", "C");
                    p.setProperty("y", "Android");

                    try {

                        WifiManager wifiMan = (WifiManager) AmsApplication.getContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInf = wifiMan.getConnectionInfo();
                        String macAddr = wifiInf.getMacAddress();
                        // The Wi-Fi MAC address is sent only as an MD5 hash; if any step fails,
                        // the "k" property is simply not set.
                        macAddr = StringUtil.md5(macAddr);
                        p.setProperty("k", macAddr);
                    } catch (Exception e) {
                    }

                    if (carrierName != null) {
                        p.setProperty("o", carrierName);
                    }

                    baseUrl += ParamCrypt.encrypt(p) + ".browse";

                    URL url = new URL(baseUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // Both the connect and read timeouts are 15 seconds, which bounds how long a
                    // slow gateway can hold up the build.
                    conn.setConnectTimeout(15000);

                    conn.setReadTimeout(15000);
                    conn.setDoOutput(false);

                    conn.setRequestProperty("Accept-Encoding", "gzip");

                    // Only an HTTP 200 reply with a non-empty body is parsed. The body is
                    // decompressed by ParamCrypt and decoded as UTF-8 JSON, and a missing
                    // "channels" key yields no remote channels.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        byte[] b = IOUtils.readStreamAsByte(conn.getInputStream());

                        if (b.length != 0) {

                            String s = new String(ParamCrypt.getInstance().decompress(b), "UTF8");

                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.has("channels")) {

                                // parse response from get channels.
                                JSONArray jsonChannels = jsonObject.getJSONArray("channels");

                                Channel chennel;
                                for (int i = 0; i < jsonChannels.length(); i++) {


                                    JSONObject channelObject = jsonChannels.getJSONObject(i);

                                    chennel = new Channel();
                                    // Each field is copied only when its key is present, so any
                                    // missing field keeps the Channel's default value.
                                    if (channelObject.has("channelId")) {
                                        chennel.setChannelId(channelObject.getInt("channelId"));
                                    }
                                    if (channelObject.has("code")) {
                                        chennel.setCode(channelObject.getString("code"));
                                    }
                                    if (channelObject.has("streamingServer")) {
                                        chennel.setStreamingServer(channelObject.getString("streamingServer"));
                                    }
                                    if (channelObject.has("iconUrl")) {
                                        chennel.setIconUrl(channelObject.getString("iconUrl"));
                                    }
                                    if (channelObject.has("smallIconUrl")) {
                                        chennel.setSmallIconUrl(channelObject.getString("smallIconUrl"));
                                    }
                                    if (channelObject.has("photoStorage")) {
                                        chennel.setPhotoStorage(channelObject.getBoolean("photoStorage"));
                                    }
                                    if (channelObject.has("searchFilterId")) {
                                        chennel.setSearchFilterId(channelObject.getInt("searchFilterId"));
                                    }
                                    if (channelObject.has("selectorClass")) {
                                        chennel.setSelectorClass(channelObject.getString("selectorClass"));
                                    }
                                    // A subChannel whose value is the literal text "null" is
                                    // treated as absent.
                                    if (channelObject.has("subChannel") && !channelObject.getString("subChannel").equals("null")) {
                                        chennel.setSubChannel(channelObject.getString("subChannel"));
                                    }
                                    if (channelObject.has("supportsSearch")) {
                                        chennel.setSupportsSearch(channelObject.getBoolean("supportsSearch"));
                                    }
                                    if (channelObject.has("title")) {
                                        chennel.setTitle(channelObject.getString("title"));
                                    }
                                    if (channelObject.has("categoriesCount")) {
                                        chennel.setCategoriesCount(channelObject.getInt("categoriesCount"));
                                    }
                                    if (channelObject.has("channelType")) {
                                        chennel.setChannelType(channelObject.getInt("channelType"));
                                    }
                                    if (channelObject.has("allowed")) {
                                        chennel.setAllowed(channelObject.getBoolean("allowed"));
                                    }
                                    if (channelObject.has("playTo")) {
                                        chennel.setPlayTo(channelObject.getInt("playTo"));
                                    }
                                    if (channelObject.has("description")) {
                                        chennel.setDescription(channelObject.getString("description"));
                                    }
                                    if (channelObject.has("groupName")) {
                                        chennel.setGroupName(channelObject.getString("groupName"));
                                    }
                                    if (channelObject.has("autoplay")) {
                                        chennel.setAutoPlay(channelObject.getBoolean("autoplay"));
                                    }
                                    if (channelObject.has("expanded")) {
                                        chennel.setGroupExpanded(channelObject.getBoolean("expanded"));
                                    }
                                    // Channels with code "fb" and "pi" get the fixed root IDs "19"
                                    // and "20". Every other channel takes the next autoId; for
                                    // example, the first two ordinary channels become "100" and
                                    // "101".
                                    if (chennel.getCode().equals("fb")) {
                                        chennel.setRootId("19");

                                        // personal channels are inserted at this position
                                        position = channels.size();
                                        // position records the index this channel will occupy,
                                        // because the size is read before the add below; if
                                        // several "fb" channels arrive, the last one wins.
                                        groupName = channelObject.getString("groupName");

                                    } else if (chennel.getCode().equals("pi")) {
                                        chennel.setRootId("20");
                                    } else {
                                        chennel.setRootId(String.valueOf(autoId));
                                        ++autoId;
                                    }

                                    if(channelObject.has("showRecency")){
                                        chennel.setShowRecency(channelObject.getBoolean("showRecency"));
                                    }

                                    channels.add(chennel);
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        myNetwork.setGroupName(groupName);
        myMovies.setGroupName(groupName);
        myMusic.setGroupName(groupName);
        myImages.setGroupName(groupName);

        // For example, if the remote list is [a, fb, pi, b], then position is 1 and
        // networkPosition is min(3, 4) = 3. myNetwork goes in first, giving [a, fb, pi, myNetwork,
        // b]. Then music, images and movies are each inserted at index 1, ending with [a,
        // myMovies, myImages, myMusic, fb, pi, myNetwork, b].
        int networkPosition = Math.min(position + 2, channels.size());
        // When position is 0, either because no "fb" channel arrived or because it came first,
        // myNetwork goes to the front. The three inserts at 0 that follow then produce [myMovies,
        // myImages, myMusic, myNetwork, ...].
        if(position == 0) networkPosition = 0;

        // myNetwork must be inserted before the other three, because networkPosition was computed
        // from the list size before they shift the later entries.
        channels.add(networkPosition, myNetwork);
        channels.add(position, myMusic);
        channels.add(position, myImages);
        channels.add(position, myMovies);

        RemoteDirectory remoteDirectory;

        for(Channel channel : channels){

            // Only allowed channels with a positive ID get a directory. A photo-storage channel is
            // placed under the pictures container, and every other channel is placed under the
            // videos container.
            if(channel.isAllowed() && channel.getChannelId() > 0) {

                remoteDirectory = new RemoteDirectory(channel);
                remoteDirectory.setID(channel.getRootId());
                remoteDirectory.setUPnPClass("object.container.storageFolder");

                if(channel.isPhotoStorage()) {
                    pictures.addContentNode(remoteDirectory);
                } else {
                    videos.addContentNode(remoteDirectory);
                }

                // Registered under the channel's root ID, which is the key that clearDir and
                // updateDirectory later look up.
                mediaDirectories.put(channel.getRootId(), remoteDirectory);

                addContentDirectory(remoteDirectory);

            }
        }

        try {
            AmsApplication.getApplication().getSharingService().changeProgress(Status.COMPLETED);
        } catch (Exception e) {}
    }

	/**
	 * Copies the list into a new array in the order built by initMediaDirectories, so callers
	 * cannot reorder the internal list.
	 */
	public Channel[] getChannels() {
		Channel[] result = new Channel[channels.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = channels.get(i);
		}
		return result;
	}

	/**
	 * Returns the live map rather than a copy, so changes made by a caller affect lookups in this
	 * class.
	 */
	public Map<String, Directory> getMediaDirectories() {
		return mediaDirectories;
	}

    /**
     * Does nothing for an unknown ID; a failure while updating is logged as a warning and not
     * rethrown.
     */
    public void updateDirectory(String id) {
        if (mediaDirectories != null && mediaDirectories.containsKey(id)) {
            try {
                ((Directory) mediaDirectories.get(id)).update();
            } catch (Exception ex) {
                Log.w(TAG, "error updating dir with id: " + id, ex);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String friendly = sharedPreferences.getString("serverNamePref", this.iDefaultServerName);
        friendly += " [" + Build.MANUFACTURER + " " + Build.MODEL + "]";
        setFriendlyName(friendly);
    }

    /**
     * Holds -2 until a matching client is first seen, -1 while the notice is pending, and then the
     * device ID returned by notifyGateway; getPS exposes it.
     */
    private int playStationDeviceId = -2;

    /**
     * Being synchronized means only the first caller can move the state from -2 to -1 and get
     * true. Every later call returns false, so the notice is sent at most once.
     */
    private synchronized boolean claimPlayStationNotice() {
        if (playStationDeviceId != -2) {
            return false;
        }
        playStationDeviceId = -1;
        return true;
    }

    /**
     * The device ID is taken synchronously and returned right away, while the gateway message is
     * sent on a background thread whose errors are ignored.
     */
    private int notifyGateway(final HTTPRequest req, final String ua) {
        final int result = MediaController.getNextDeviceId();

        Thread gatewayNotifyThread = new Thread() {
            public void run() {
                try {
                    AmsProperties properties = AmsProperties.getDefaultInstance();
                    properties.setProperty("a", "D");
                    properties.setProperty("I", String.valueOf(result));

                    // A null or blank user agent is replaced with a fixed agent string before
                    // sending.
                    if (ua == null || ua.trim().length() <= 0) {
                        properties.setProperty("A", "PLAYSTATION 3");
                    } else {
                        properties.setProperty("A", ua);
                    }

                    // Collects every header whose name starts with "x-av-", ignoring case, into
                    // one space-separated string such as "X-AV-Foo: 1 ".
                    String xav = "";
                    for (int i = 0; i < req.getNHeaders(); i++) {
                        HTTPHeader header = req.getHeader(i);
                        if (header.getName().toLowerCase().startsWith("x-av-")) {
                            xav += header.getName() + ": " + header.getValue() + " ";
                        }
                    }

                    properties.setProperty("X", xav);
                    RemoteGateway.send(properties);
                } catch (Exception e) {}
            }
        };

        gatewayNotifyThread.start();

        return result;
    }

    
    @Override
    protected void httpGetRequestReceived(final HTTPRequest req) {
        String uri = req.getURI();

        boolean allowPS3 = true;

        if (allowPS3 && req.getUserAgent() != null && req.getUserAgent().toLowerCase().indexOf("playstation") != -1 && claimPlayStationNotice()) {
            Thread psNotifyThread = new Thread() {
                public void run() {
                    // The notice thread polls every 5 seconds until UPnP.gwSessionId is no longer
                    // "-1", so that notifyGateway runs only after a session ID exists.
                    while(UPnP.gwSessionId.equals("-1")){
                        try{
                            Thread.sleep(5000);
                        }catch (Exception e) {}
                    }

                    playStationDeviceId = notifyGateway(req, req.getUserAgent());
                }
            };
            psNotifyThread.start();
        }

        // A URI that matches neither output format falls through to the base server's GET
        // handling.
        OutputFormat format = createOutputFormat(uri);
        if (format == null) {
            super.httpGetRequestReceived(req);
        } else {
            req.setConnection("close");
            String pattern = format.getPattern();
            // The ID is the text after the first occurrence of the format's pattern. For example,
            // with a pattern P and a URI of the form ".../P25", the ID is "25"; an empty remainder
            // selects the root node.
            String id = uri.substring(uri.indexOf(pattern) + pattern.length());
            if (id == null || id.length() == 0) {
                id = getContentDirectoryService().getRootNode().getID();
            }

            ContentNode node = getContentDirectoryService().findContentNodeByID(id);
            
            HTTPResponse httpRes = new HTTPResponse();
            httpRes.setStatusCode(200);
            httpRes.setContentType(format.getContentType());
            httpRes.setConnection("close");
            
            format.init(uri, node);
            format.preFormat();
            // For an unknown ID the response still carries status 200 with whatever preFormat and
            // postFormat produce; only the body-formatting step is skipped.
            if (node != null) {
                format.format();
            }
            format.postFormat();
            httpRes.setContent(format.getData());
            req.post(httpRes);
        }
    }

    public int getPS() {
        return playStationDeviceId;
    }

    /**
     * "/webaccess/" is checked before "/json/", so a URI containing both gets HTML; a null URI
     * yields null.
     */
    private OutputFormat createOutputFormat(String uri) {
        OutputFormat format = null;
        
        if (uri != null) {
            if (uri.indexOf("/webaccess/") != -1) {
                format = new HTMLOutputFormat();
            } else if (uri.indexOf("/json/") != -1) {
                format = new JSONOutputFormat(this);
            }
        }
        
        return format;
    }

    
    /**
     * Refills the now-playing containers with the node that source and the IDs select, and returns
     * the ID of the container that was filled. It returns an empty string when no node or
     * container is found, or when any exception occurs.
     */
    public String updateNowPlaying(String id, String mimeType, int source, String parentId, ContentNode externalNode) {
        try {

            // Every now-playing container is emptied first, so the result holds only the new
            // selection.
            clearAllNowPlaying();

            ContentNode contentNode = null;

            // Source 3 asks the controller, source 9 uses the node passed in, and source 1 looks
            // up parentId. Any other source finds id and then uses that node's original location.
            if (source == 3) {
                contentNode = controller.findNodeInCurrentMediaServer(parentId);
            } else if (source == 9) {
                contentNode = externalNode;
            } else if (source == 1) {
                contentNode = getContentDirectoryService().getRootNode().findContentNodeByID(parentId);
            } else {
                ContentNode node = getContentDirectoryService().getRootNode().findContentNodeByID(id);
                if (node != null) {
                    contentNode = getContentDirectoryService().getRootNode().findContentNodeByID(node.getOriginalLocation());
                }
            }

            if (contentNode == null) {
                return "";
            }

            // If the selected node is itself a now-playing node, its own ID is returned and
            // nothing is copied.
            if (contentNode.isNowPlayingNode()) {
                return contentNode.getID();
            }

            ContainerNode imageNpDir = null;
            ContainerNode musicNpDir = null;

            // The MIME type prefix picks the target container: "image" selects "34", "audio"
            // selects "49" and also "35", and "video" selects "36". Any other type returns an
            // empty string.
            if (mimeType.startsWith("image")) {
                imageNpDir = (ContainerNode) getContentDirectoryService().getRootNode().findContentNodeByID("34");
            } else if (mimeType.startsWith("audio")) {
                imageNpDir = (ContainerNode) getContentDirectoryService().getRootNode().findContentNodeByID("49");
                musicNpDir = (ContainerNode) getContentDirectoryService().getRootNode().findContentNodeByID("35");
            } else if (mimeType.startsWith("video")) {
                imageNpDir = (ContainerNode) getContentDirectoryService().getRootNode().findContentNodeByID("36");
            }

            if (imageNpDir == null) {
                return "";
            }

            // For a container, each child is added, skipping children that are themselves
            // now-playing nodes. For source 3 the loop stops after index 999, so at most 1000
            // children are copied.
            if (!(contentNode instanceof ItemNode)) {
                for (int i = 0; i < contentNode.getNNodes(); i++) {
                    if (!contentNode.getContentNode(i).isNowPlayingNode()) {
                        imageNpDir.addContentNode(contentNode.getContentNode(i), true);
                    }

                    if (source == 3 && i == 999) {
                        break;
                    }
                }
            } else {
                imageNpDir.addContentNode(contentNode, true);
            }


            // Only the audio case sets a second container. It receives the same children but
            // without the now-playing filter.
            if (musicNpDir != null) {
                musicNpDir.removeAllContentNodes();

                if (!(contentNode instanceof ItemNode)) {
                    for (int i = 0; i < contentNode.getNNodes(); i++) {
                        musicNpDir.addContentNode(contentNode.getContentNode(i), true);

                        if (source == 3 && i == 999) {
                            break;
                        }
                    }
                } else {
                    musicNpDir.addContentNode(contentNode, true);
                }
            }


            // Bumping the system update ID signals that the content tree changed.
            getContentDirectoryService().updateSystemUpdateID();

            // For source 9 the external node is reparented to the now-playing container after
            // being added, so it is found under that container.
            if (source == 9) {
                contentNode.setParentID(imageNpDir.getID());
            }

            return imageNpDir.getID();
        } catch(Exception e) {
            Log.w(TAG, "error: " + e.getMessage(), e);

            return "";
        }
	}

    /**
     * Empties each of the four now-playing containers that exists, skipping any ID not present in
     * the tree.
     */
    public void clearAllNowPlaying() {
        ContentNode imageNpDir = getContentDirectoryService().getRootNode().findContentNodeByID("34");
        if (imageNpDir != null) {
            imageNpDir.removeAllContentNodes();
        }

        imageNpDir = getContentDirectoryService().getRootNode().findContentNodeByID("49");
        if (imageNpDir != null) {
            imageNpDir.removeAllContentNodes();
        }

        imageNpDir = getContentDirectoryService().getRootNode().findContentNodeByID("35");
        if (imageNpDir != null) {
            imageNpDir.removeAllContentNodes();
        }

        imageNpDir = getContentDirectoryService().getRootNode().findContentNodeByID("36");
        if (imageNpDir != null) {
            imageNpDir.removeAllContentNodes();
        }
    }

    /**
     * Runs repair on each of the four now-playing containers that exists and is non-empty.
     */
    private void updateAllNowPlaying() {
        ContentNode imageNpDir = getContentDirectoryService().getRootNode().findContentNodeByID("34");
        if (imageNpDir != null && imageNpDir.getNNodes() > 0) {
            repair(imageNpDir);
        }

        imageNpDir = getContentDirectoryService().getRootNode().findContentNodeByID("49");
        if (imageNpDir != null && imageNpDir.getNNodes() > 0) {
            repair(imageNpDir);
        }

        imageNpDir = getContentDirectoryService().getRootNode().findContentNodeByID("35");
        if (imageNpDir != null && imageNpDir.getNNodes() > 0) {
            repair(imageNpDir);
        }

        imageNpDir = getContentDirectoryService().getRootNode().findContentNodeByID("36");
        if (imageNpDir != null && imageNpDir.getNNodes() > 0) {
            repair(imageNpDir);
        }
    }

    private void repair(ContentNode npNode) {
        for(int i=0;i<npNode.getNNodes();i++){

            if (!(npNode.getContentNode(i) instanceof ItemNode)) {
                continue;
            }
            ItemNode itemNode = (ItemNode)npNode.getContentNode(i);

            if(itemNode.getResource() != null && itemNode.getResource().indexOf("0.0.0.0") != -1){

                List<ContentProperty> resourceList = itemNode.getProperties("res");

                for(ContentProperty cp : resourceList){

                    if(cp.getValue().indexOf("0.0.0.0") != -1){
                        cp.setValue(cp.getValue().replace("0.0.0.0", HostInterface.getInterface()));
                    }

                }
            }

        }


    }

    /**
     * Finds the node, walks up to its nearest RemoteDirectory ancestor, and asks that directory to
     * load items for the original ID. It returns the item count, or 0 when the ID is unknown or no
     * RemoteDirectory is found before the root.
     */
    public int updateRemoteDir(String id, int startIndex, String query) throws Exception {
        int resultNoItems = 0;

        ContentNode node = getContentDirectoryService().findContentNodeByID(id);
        if (node != null) {

            // A first-page search, meaning startIndex 1 with a query, empties the node before
            // loading so that results from an earlier search do not remain.
            if (startIndex == 1 && query != null) {
                node.removeAllContentNodes();
            }

            while(!(node instanceof RemoteDirectory)){
                // Reaching the node with ID "0" ends the walk and returns 0, so an ID outside any
                // remote channel loads nothing.
                if(((ContentNode)node).getID().equals("0")){
                    return resultNoItems;
                }
                node = (ContentNode)node.getParentNode();
            }

            RemoteDirectory remoteDir = (RemoteDirectory)node;

            resultNoItems = remoteDir.updateVideoDir(id, startIndex, query);

            // The update ID is bumped only after a successful load.
            getContentDirectoryService().updateSystemUpdateID();
        }

        return resultNoItems;
    }

    /**
     * Expects the ID of a remote channel's root, since the map value is cast to RemoteDirectory.
     * The system update ID is bumped even when no directory was found.
     */
    public void clearDir(String id) {

        RemoteDirectory remoteDir = (RemoteDirectory) mediaDirectories.get(id);

        if (remoteDir != null) {
            remoteDir.clear();
        }

        getContentDirectoryService().updateSystemUpdateID();
    }

    public MediaController getController() {
        return controller;
    }

    public void setController(MediaController controller) {
        this.controller = controller;
    }

    /**
     * Builds a single item from a file, content or http URI, makes it the now-playing selection
     * with source 9, and returns the matching controller item. It returns null for any other
     * scheme or on any exception, which is logged.
     */
    public ControllerItem createSingleItem(Uri fileUri, String contentType) {

        ControllerItem controllerItem = null;

        try {

            FormatNode server = null;

            // These are prefix checks, so "https" takes the http branch.
            if (fileUri.getScheme().startsWith("file")) {
                server = SingleItemCreator.createFromFile(fileUri, contentType, getContentDirectoryService());
            } else if (fileUri.getScheme().startsWith("content")) {
                server = SingleItemCreator.createFromContentUri(fileUri, contentType, getContentDirectoryService());
            } else if (fileUri.getScheme().startsWith("http")) {
                server = SingleItemCreator.createFromWebLink(fileUri, contentType, getContentDirectoryService());
            }

            if (server != null) {
                updateNowPlaying(server.getID(), server.getFormat().getMimeType(), 9, null, server);

                controllerItem = AmsApplication.getApplication().getSharingService().getItem(server.getID());
            }

        } catch(Exception e) {
            Log.e(TAG, "Error creating single item", e);
        }

        return controllerItem;
    }
    
    public boolean isInitializing() {
        return initializing;
    }

    /**
     * Only the codes "wibisd" and "wibihd" open a WibiSessionManager session and bump the update
     * ID; every other code is ignored.
     */
    public void loginChannel(String code) {

        if("wibisd".equals(code) || "wibihd".equals(code)) {
            WibiSessionManager.open();

            getContentDirectoryService().updateSystemUpdateID();
        }
    }

    /**
     * Mirrors loginChannel: for the same two codes it closes the session with false and bumps the
     * update ID.
     */
    public void logoutChannel(String code) {

        if("wibisd".equals(code) || "wibihd".equals(code)) {
            WibiSessionManager.close(false);

            getContentDirectoryService().updateSystemUpdateID();
        }
    }
}
