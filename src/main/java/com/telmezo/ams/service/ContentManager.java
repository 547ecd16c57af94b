/*
 * Keeps the app's in-memory catalogue of channels, channel groups, tags, tabs and downloaded video
 * lists, and fetches them from the app server when needed. reloadContent pulls the channel
 * configuration, which resets channels, groups, tags and tabs and sets the load status. Category,
 * link, search and related lookups then read the shared videoLists cache and download a list only
 * when no usable cached copy exists or a reload is forced. Cached lists are marked stale by
 * zeroing their TTL. Ad lookup is separate: it asks the stream server for a VAST URL, follows
 * wrapper redirects, posts the combined XML back for parsing, and reports each attempt.
 */
package com.telmezo.ams.service;

import android.net.Uri;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.data.AdItem;
import com.telmezo.ams.service.data.Category;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.ChannelGroup;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.data.Items;
import com.telmezo.ams.service.data.Layout;
import com.telmezo.ams.service.data.Tab;
import com.telmezo.ams.service.data.Tag;
import com.telmezo.ams.service.data.VideoList;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.FlippsHttpResponse;
import com.telmezo.ams.util.IOUtils;
import com.telmezo.ams.util.JSONUtils;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ParamCrypt;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Only getChannelById, getVideoList and getRelated are synchronized; the other methods read and
 * change the same lists and maps without taking the lock.
 */
public class ContentManager {

	public final static String TAG = "ContentManager";
	private List<Channel> channels = new LinkedList<Channel>();
	private List<VideoList> videoLists = new ArrayList<VideoList>();
	/**
	 * Starts as INITIALIZING and is set only by reloadChannels and by the catch in reloadContent.
	 */
	private int status = Status.INITIALIZING;
	private Map<String, Tag> tags = new HashMap<String, Tag>();
	private List<Tab> tabs = new ArrayList<Tab>();
	private Map<String, ChannelGroup> channelGroups = new HashMap<String, ChannelGroup>();
	/**
	 * Set by markDirtyContent and cleared only when initChannels finds a "channels" key.
	 */
	private boolean isContentDirty = false;
	/**
	 * Stays null until initSignupImages accepts a non-empty array while askLogin is set, and it is
	 * never cleared, so a later config without images keeps the earlier URLs.
	 */
	private String[] signupImageUrls;
	/**
	 * Layout id counter shared by download and loadRelated, so layout ids stay unique across every
	 * list fetched by this instance: the first layout gets "1", the next "2", and so on.
	 */
	private int id = 1;

    /**
     * Keeps related-list hashes apart from link and keyword hashes in the shared cache: item "42"
     * is stored under "related42".
     */
    private final static String RELATED_ID_PREFIX = "related";

    /**
     * The check in getVAST counts the documents already joined, so at most five redirects are
     * followed and six documents fetched in all.
     */
    private final static int MAX_VAST_WRAPPERS = 5;

	/**
	 * The lists stay in the cache; zeroing the TTL leaves it to VideoList.isExpired, which the
	 * lookups below check before reusing a list.
	 */
	public void markDirtyHomeData() {
		for (VideoList objVL : videoLists) {
			objVL.setTtl(0);
		}
	}

	/**
	 * Only raises the flag; nothing here reloads, and initChannels clears it on the next parse
	 * that contains channels.
	 */
	public void markDirtyContent() {
		isContentDirty = true;
	}

	public boolean isDirtyContent() {
		return isContentDirty;
	}

	/**
	 * Fetches the channel configuration from the gateway (action C, API version 2, with the
	 * channel last opened): {"config": {RemoteGateway.Config fields}, "channels": [...],
	 * "groups": [...], "tags": [...], "tabs": [...], "signupImages": [urls]}. Config is filled
	 * first, since tabs and signup images depend on it; tags and tabs replace the old ones. A
	 * failed fetch sets CHANNEL_LOAD_FAILED and keeps the rest. Makes a network request.
	 */
	public void reloadContent() {
		try {
			AmsProperties params = AmsProperties.getInstance(RemoteGateway.Action.GET_CHANNELS);
			params.setProperty(RemoteGateway.Parameter.API_VERSION, "2");
			params.setProperty(RemoteGateway.Parameter.OS, "Android");
			// A saved id of -1 means none, so the channel parameter is left out.
			int lastChannelId = RemoteGateway.getSavedLastChannelId(AmsApplication.getContext());
			if (lastChannelId != -1) {
				params.setProperty(RemoteGateway.Parameter.CHANNEL_ID, lastChannelId);
			}
			FlippsHttpResponse response = RemoteGateway.doGetRequest(RemoteGateway.appBase(), ".browse", params, -1);
			// A non-200 reply and an empty body both go to the catch, so the status becomes
			// CHANNEL_LOAD_FAILED and the old data stays.
			if (response.getHttpCode() != HttpURLConnection.HTTP_OK || response.getBody().length == 0) {
				throw new IOException("No channel configuration, HTTP " + response.getHttpCode());
			}
			// The body is compressed, so it is expanded by ParamCrypt before being decoded as
			// UTF-8 JSON.
			JSONObject json = new JSONObject(new String(ParamCrypt.getInstance().decompress(response.getBody()), "UTF8"));
			// Must come first: initTabs reads Config.startChannelId and initSignupImages reads
			// Config.askLogin.
			RemoteGateway.Config.load(json.optJSONObject("config"));
			reloadChannels(json);
			// initTags and initTabs only append, so the old entries are cleared here; a missing
			// array leaves the collection empty.
			tags.clear();
			initTags(json.optJSONArray("tags"));
			tabs.clear();
			initTabs(json.optJSONArray("tabs"));
			JSONArray images = json.optJSONArray("signupImages");
			if (images != null) {
				String[] imageUrls = new String[images.length()];
				for (int i = 0; i < imageUrls.length; i++) {
					// A failure here lands in the catch after channels, tags and tabs were already
					// replaced, so the status ends as failed even though that data is new.
					imageUrls[i] = images.getString(i);
				}
				initSignupImages(imageUrls);
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not load the channel configuration.", e);
			status = Status.CHANNEL_LOAD_FAILED;
		}
	}

	/**
	 * The status follows only whether the feed has a "channels" key, not how many channel entries
	 * parsed.
	 */
	public void reloadChannels(JSONObject feed) {
		if (initChannels(feed)) {
			status = ContentManager.Status.COMPLETED;
		} else {
			status = ContentManager.Status.CHANNEL_LOAD_FAILED;
		}
	}

	/**
	 * Stale lists of the removed categories stay in videoLists with a zero TTL; clearing the dirty
	 * flag afterwards keeps the channel from being flagged again until something new marks it.
	 */
	public void cleanChannelContent(Channel channel) {
		for (Category objCatTmp : channel.getCategories()) {
			if (objCatTmp.getVideoList() != null)
				objCatTmp.getVideoList().setTtl(0);
		}
		channel.removeCategories();
		channel.setDirtyData(false);
	}

	/**
	 * Matches on the list id, stops at the first match, and needs a non-null id.
	 */
	public void invalidateVideoList(String id) {
		for (VideoList vl : videoLists) {
			if (id.equals(vl.getId())) {
				vl.setTtl(0);
				break;
			}

		}
	}

	public static class Status {
		public static final int INITIALIZING = -1;
		public static final int COMPLETED = 100;
		public static final int CHANNEL_LOAD_FAILED = 101;
	}

	/**
	 * Both final outcomes count as initialized; isLoadingSuccessful also returns true while still
	 * INITIALIZING, so callers should check both.
	 */
	public boolean isInitialized() {
		return status == Status.COMPLETED || status == Status.CHANNEL_LOAD_FAILED;
	}
	
	public boolean isLoadingSuccessful() {
		return status != Status.CHANNEL_LOAD_FAILED;
	}
	
	/**
	 * Builds a fresh array on each call, keeping channel order and leaving out temporary channels
	 * and those not shown in the grid.
	 */
	public Channel[] getChannels() {
		List<Channel> temp = new LinkedList<Channel>();
		for (Channel ch : channels) {
			if (!ch.isTemporary() && ch.isIncludeInGrid()) {
				temp.add(ch);
			}
		}
		Channel[] retVal = temp.toArray(new Channel[0]);
		return retVal;
	}

	/**
	 * Linear scan returning the first channel with this id, or null.
	 */
	public synchronized Channel getChannelById(int channelId) {
		Channel retVal = null;
		for (Channel ch : channels) {
			if (ch.getChannelId() == channelId) {
				retVal = ch;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Looks up by hash, which holds the link for link lists, the keywords for searches and the
	 * prefixed id for related lists.
	 */
	private synchronized VideoList getVideoList(String hash) {
		for (VideoList vl : videoLists) {
			if (hash.equals(vl.getHash())) {
				return vl;
			}
		}		
		return null;
	}
	
	/**
	 * Groups are keyed by title, so when titles repeat the last parsed group wins.
	 */
	public ChannelGroup getChannelGroupByTitle(String title) {
		return channelGroups.get(title);
	}

	public VideoList getItemsByCategoryId(String categoryId, int index, boolean forceReload) {
		VideoList videoList = new VideoList();
		try {
			// An unknown category gives an empty VideoList, not null.
			Category category = getCategory(categoryId);
			if (category == null) {
				return videoList;
			}

			// Reads as forceReload || (cached && expired): a forced reload drops the cached copy
			// even if it is fresh.
			if ((forceReload || category.getVideoList() != null
					&& category.getVideoList().isExpired())) {
				if (category.getVideoList() != null) {
					// The old copy is also removed from the shared cache by id, first match only,
					// so the cache does not keep a stale duplicate.
					String videoListId = category.getVideoList().getId();
					for (Iterator<VideoList> itVL = this.videoLists.iterator(); itVL.hasNext();) {
						VideoList objVL = itVL.next();
						if (videoListId.equals(objVL.getId())) {
							itVL.remove();
							break;
						}
					}
				}
				category.setVideoList(null);
			}

			if (category.getVideoList() != null) {
				videoList = category.getVideoList();
			} else {
				// The index argument is passed but download ignores it and fetches by the category
				// link.
				videoList = download(category, index);
				videoList.setCategory(category);
				category.setVideoList(videoList);
				this.videoLists.add(videoList);
			}
		} catch (Exception e) {
			// On failure the empty list created at the start is returned and nothing is cached.
			Log.e(TAG, "Error getting items", e);
		}
		return videoList;
	}

	public VideoList getItemsByLink(String link, boolean forceReload) {
		if (link == null) {
			return null;
		}
		VideoList retVal = null;
		try {
			retVal = getVideoList(link);
			// Forced or expired entries are removed by hash; a forced reload with no cached copy
			// falls through to the download anyway.
			if ((forceReload || (retVal != null && retVal.isExpired()))) {
				for (Iterator<VideoList> itVL = this.videoLists.iterator(); itVL
						.hasNext();) {
					VideoList objVLTmp = itVL.next();
					if (link.equals(objVLTmp.getHash())) {
						itVL.remove();
						retVal = null;
						break;
					}
				}
			}
			if (retVal == null) {
				retVal = download(link);
				retVal.setHash(link);
				this.videoLists.add(retVal);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getting items", e);
			retVal = null;
		}
		return retVal;
	}

	public VideoList search(String keywords, String videoListId) {
		if (keywords == null) {
			return null;
		}
		VideoList retVal = null;
		try {
			retVal = getVideoList(keywords);
			// There is no forced reload here, and the expired entry is removed by id, which
			// downloadSearchResults set to the keywords.
			if ((retVal != null && retVal.isExpired())) {
				for (Iterator<VideoList> itVL = this.videoLists.iterator(); itVL.hasNext();) {
					VideoList objVLTmp = itVL.next();
					if (keywords.equals(objVLTmp.getId())) {
						itVL.remove();
						retVal = null;
						break;
					}
				}
			}
			if (retVal == null) {
				retVal = downloadSearchResults(keywords, videoListId);
				retVal.setHash(keywords);
				this.videoLists.add(retVal);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getting items", e);
			retVal = null;
		}
		return retVal;
	}

	/**
	 * Returns the items of the first matching layout in cache order, or a new empty list; layoutId
	 * must not be null.
	 */
	public List<FeedItem> getItemsByLayoutId(String layoutId) {
		for (VideoList videoList : videoLists) {
			List<Layout> layouts = videoList.getLayouts();
			for (Layout layout : layouts) {
				if (layoutId.equals(layout.getId())) {
					return layout.getItems();
				}
			}
		}
		return new ArrayList<FeedItem>();
	}

	public Items loadMoreItems(String itemsLink) {
		Items retVal = new Items();
		// Offline returns an empty Items without a request; results are not attached to a layout
		// or cached.
		if (!NetworkUtil.isOnline()) {
			return retVal;
		}
		try {
			FlippsHttpResponse flippsHttpResponse = RemoteGateway.doGetRequest("http://" + RemoteGateway.appServer + "/app/", ".browse", itemsLink, -1);
			byte[] responseData = flippsHttpResponse.getBody();
			if (responseData.length == 0) {
				throw new IOException("No response.");
			}

			String responseXML = new String(ParamCrypt.getInstance().decompress(responseData), "UTF8");;
			Gson gson = new Gson();
			retVal = gson.fromJson(responseXML, Items.class);

			// Same thumbnail handling as download: the URL moves to the default slot and the
			// active one is cleared.
			for (FeedItem item : retVal.getItems()) {
				item.setDefaultThumbnailUrl(item.getThumbnailUrl());
				item.setThumbnailUrl(null);
			}
		} catch(Exception ex) {
			Log.e(TAG, "Error loading more items", ex);
		}
		return retVal;
	}

	/**
	 * Searches only categories already downloaded into channels; returns null when none matches.
	 */
	public Category getCategory(String id) {
		Category retVal = null;
		for (Channel channel : channels) {
			for (Category category : channel.getCategories()) {
				if (id.equals(category.getId())) {
					return category;
				}
			}
		}
		return retVal;
	}

	/**
	 * The labelled break stops at the first match across all cached lists, though the same id can
	 * occur in several lists.
	 */
	public FeedItem getItemById(String id) {
		FeedItem retVal = null;
		if (id != null) {
			VL: for (VideoList videosList : videoLists) {
				List<Layout> layouts = videosList.getLayouts();
				for (Layout layout : layouts) {
					for (FeedItem item : layout.getItems()) {
						if (id.equals(item.getId())) {
							retVal = item;
							break VL;
						}
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Never returns null: a null id or no match gives an empty list, and every match across all
	 * lists is included.
	 */
	public List<FeedItem> getItemsById(String id) {
		List<FeedItem> retVal = null;;
		if (id == null) {
			retVal = new ArrayList<FeedItem>();
		} else {
			retVal = new ArrayList<FeedItem>();
			for (VideoList videosList : videoLists) {
				List<Layout> layouts = videosList.getLayouts();
				for (Layout layout : layouts) {
					for (FeedItem item : layout.getItems()) {
						if (id.equals(item.getId())) {
							retVal.add(item);
						}
					}
				}
			}
		}
		return retVal;
	}

	public List<Category> getCategories(int channelId, boolean forceReload) {
		List<Category> retVal = null;
		Channel channel = getChannelById(channelId);

		// An unknown channel gives an empty list; categories already loaded are returned without a
		// network call.
		if (channel == null) {
			retVal = new ArrayList<Category>();
		} else {
			if (forceReload) {
				cleanChannelContent(channel);
			}

			if (channel.getCategories().size() > 0) {
				return channel.getCategories();
			}
			try {
				downloadCategories(channel);
			} catch (Exception e) {
				Log.e(TAG, "Could not download categories for channel: "
						+ channel, e);
			}
			retVal = channel.getCategories();
		}

		return retVal;
	}

	/**
	 * Wraps the item in a one-layout list whose list id and layout id equal the item id, so
	 * getItemById and getItemsByLayoutId can find it; no hash is set, so hash lookups can't.
	 */
	public FeedItem createSingleItem(Uri uri, String userAgent, FeedItem feedItem) {
		FeedItem retVal = null;
		try {
			retVal = SingleItemCreator.createFromWebLink(uri, userAgent, feedItem);
			VideoList videoList = new VideoList(retVal.getId(),
					retVal.getTitle());
			Layout layout = new Layout();
			layout.setId(retVal.getId());
			layout.addItem(retVal);
			videoList.addLayout(layout);
			videoLists.add(videoList);
		} catch (Exception e) {
			Log.e(TAG, "Error creating single item", e);
		}
		return retVal;
	}

	/**
	 * channels is cleared before the key check, so a feed without "channels" leaves no channels
	 * and returns false; progress is set to -1 here and to 100 only on the parsed path.
	 */
	private boolean initChannels(JSONObject jsonObj) {
		boolean retVal = false;
		channels.clear();
		AmsApplication.getApplication().getSharingService().changeProgress(-1);
		if (jsonObj.has("channels")) {
			retVal = true;
			JSONArray ja = new JSONArray();
			// A "channels" value that is not an array leaves the empty array, so parsing still
			// counts as successful with no channels.
			try {
				ja = jsonObj.getJSONArray("channels");
			} catch (JSONException e) {
			}

			for (int i = 0; i < ja.length(); i++) {
				// Each entry is parsed on its own, so a bad entry is logged and skipped without
				// losing the rest.
				try {
					JSONObject cobj = ja.getJSONObject(i);
					Channel ch = new Channel();
					if (cobj.has("channelId"))
						ch.setChannelId(cobj.getInt("channelId"));
					// A literal "null" string is treated the same as a missing server.
					if (cobj.has("streamingServer") && cobj.getString("streamingServer") != null && !cobj.getString("streamingServer").equalsIgnoreCase("null"))
						ch.setStreamingServer(cobj.getString("streamingServer"));
					if (cobj.has("iconUrl"))
						ch.setIconUrl(cobj.getString("iconUrl"));
					if (cobj.has("smallIconUrl"))
						ch.setSmallIconUrl(cobj.getString("smallIconUrl"));
					if (cobj.has("supportsSearch"))
						ch.setSupportsSearch(cobj.getBoolean("supportsSearch"));
					if (cobj.has("title"))
						ch.setTitle(cobj.getString("title"));
					if (cobj.has("channelType"))
						ch.setChannelType(cobj.getInt("channelType"));
					if (cobj.has("groupName"))
						ch.setGroupName(cobj.getString("groupName"));
					if (cobj.has("autoplay"))
						ch.setAutoPlay(cobj.getBoolean("autoplay"));
					if (cobj.has("includeInGrid")) {
						// The flag arrives as an int; any non-zero value means included.
						int includeInGridInt = cobj.getInt("includeInGrid");
						ch.setIncludeInGrid(includeInGridInt != 0);
					}
					if (cobj.has("isLinear"))
						ch.setLinear(cobj.getBoolean("isLinear"));

					ch.setId(String.valueOf(ch.getChannelId()));
					channels.add(ch);
				} catch (Exception e) {
					Log.w(TAG, "Error creating channel", e);
				}
			}
			initChannelGroups(jsonObj);
			isContentDirty = false;
			AmsApplication.getApplication().getSharingService().changeProgress(100);
		}
		return retVal;
	}

	private void initChannelGroups(JSONObject jsonObj) {
		// Groups are cleared first; a "groups" value that isn't an array stops here and leaves no
		// groups.
		channelGroups.clear();
		if (jsonObj.has("groups")) {
			JSONArray groupsJsonArray = new JSONArray();
			try {
				groupsJsonArray = jsonObj.getJSONArray("groups");
			} catch (JSONException e) {
				Log.e(TAG, "Problem getting groups from channels data.", e);
				return;
			}
			for (int i = 0; i < groupsJsonArray.length(); i++) {
				try {
					JSONObject groupJsonObj = groupsJsonArray.getJSONObject(i);
					ChannelGroup channelGroup = ChannelGroup.fromJSON(groupJsonObj);
					channelGroups.put(channelGroup.getTitle(), channelGroup);
				} catch (Exception e) {
					Log.w(TAG, "Problem parsing channel group.", e);
				}
			}
		}
	}

	/**
	 * index is unused; the category link alone picks the list.
	 */
	public VideoList download(Category category, int index) throws IOException, JSONException {
		VideoList retVal = download(category.getLink());
		return retVal;
	}

	// not in cache
	private VideoList downloadSearchResults(String keywords, String videoListId) throws IOException, JSONException {
        // Builds action "s" parameters whose string form is sent as the link.
        AmsProperties props = AmsProperties.getInstance("s");
        props.setProperty("q", keywords);
        props.setProperty("i", videoListId);
		VideoList retVal = download(props.toString());
		// Setting the id to the keywords lets search find and drop this list once it expires.
		retVal.setId(keywords);

		return retVal;
	}

	public VideoList download(String link) throws IOException, JSONException {
		VideoList retVal = new VideoList();
		// Offline skips the request and returns an empty list; callers still cache it like any
		// other result.
		if (NetworkUtil.isOnline()) {			
			FlippsHttpResponse flippsHttpResponse = RemoteGateway.doGetRequest("http://" + RemoteGateway.appServer + "/app/", ".browse", link, -1);
			byte[] responseData = flippsHttpResponse.getBody();
			if (responseData.length == 0) {
				throw new IOException("No response.");
			}

			String responseXML = new String(ParamCrypt.getInstance().decompress(responseData), "UTF8");;
			Gson gson = new Gson();
			retVal = gson.fromJson(responseXML, VideoList.class);
			
			List<Layout> layouts = retVal.getLayouts();
			// Each layout gets a back-reference and a fresh id from the shared counter, and each
			// item a back-reference to its layout.
			for (Layout layout : layouts) {
				layout.setVideoList(retVal);
				layout.setId(String.valueOf(id++));
				List<FeedItem> items = layout.getItems();
				for (FeedItem feedItem : items) {
					feedItem.setLayout(layout);
					feedItem.setDefaultThumbnailUrl(feedItem.getThumbnailUrl());
					feedItem.setThumbnailUrl(null);
				}
			}		
		}
		// Stamped whether or not a request was made.
		retVal.setCreationTime(System.currentTimeMillis());
		return retVal;
	}

	/**
	 * Categories are appended, never cleared here, so getCategories calls this only when the
	 * channel has none.
	 */
	public List<Category> downloadCategories(Channel channel) throws IOException, JSONException {
		String uri;
		FlippsHttpResponse flippsHttpResponse;
		byte[] responseData;
		JSONArray ja;
		String responseXML;
		if (NetworkUtil.isOnline()) {
			uri = "http://" + RemoteGateway.appServer + "/app/";
            AmsProperties params = AmsProperties.getInstance("k");
            params.setProperty("K", String.valueOf(channel.getChannelId()));
            flippsHttpResponse = RemoteGateway.doGetRequest(uri, ".browse", params, -1);
			responseData = flippsHttpResponse.getBody();
			if (responseData.length == 0) {
				throw new IOException("No response.");
			}
			 responseXML = new String(ParamCrypt.getInstance().decompress(responseData), "UTF8");
            JSONObject obj = new JSONObject(responseXML);
			ja = obj.getJSONArray("categories");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject json = ja.getJSONObject(i);
				Category category = Category.fromJSON(json);
				// Using the link as the category id ties getCategory lookups to the same link that
				// download fetches.
				category.setId(category.getLink());
				channel.addCategory(category);
			}
		}
		return channel.getCategories();
	}

	
	/**
	 * @return List of AdItem entries, or null if no ads to show.
	 */
	public AdItem[] getAds(int channelId, int count, int did, String contentId) {
		AdItem[] ret = null;	//the values returned
		boolean bAttemptMade = false;	//if an attempt was made to get ads from network
		boolean bAdsReturned = false;	//if the returned ads are populated
		String originalVASTURL = null;	//url from which the initial VAST was retrieved
		String finalVASTURL = null;		//last redirect, if any
		
		// The finally block reports every call, including the early null returns, using the flags
		// and URLs reached so far.
		try {
			// geturl=1 asks the stream server only for the VAST URL; the ad itself comes from that
			// URL.
			String adForm = "http://" + RemoteGateway.streamServer + "/r/GetAd?channelId=" + channelId
			+ "&viewCount=" + count
			+ "&sid=" + RemoteGateway.gwSessionId
			+ "&did=" + did
			+ "&vid=" + contentId
			+ "&geturl=1";
			byte[] rc =  getURL(adForm);
			String result = null;
			JSONObject response;
			String vastURL;
			// A failed request, bad JSON or missing field returns null, reported as no attempt.
			try {
				result = new String(rc, "UTF8");
				JSONObject obj = new JSONObject(result);
				response = obj.getJSONObject("response");
				vastURL = response.getString("vastURL");
			} catch (Exception e) {
				Log.e("TAG", "error getting ads", e);
				return null;
			}
			if (vastURL == null || response.isNull("vastURL")) {
				return null;
			}
			// From here on a network attempt is recorded, so later failures report an attempt with
			// no ads.
			bAttemptMade = true;
			originalVASTURL = vastURL;
			finalVASTURL = vastURL;
			VASTResponse vast = null;
			try {
				// An IOException leaves vast null, which the next check treats as no ad.
				vast = getVAST(vastURL, "");	//get ad from our ad network, following wrapper redirects
			} catch (IOException e) {
			}
			if ( vast == null || vast.compositeVAST == null || vast.compositeVAST.length() == 0) {
				return null;
			} else {
				// The reported final URL is the last wrapper followed, or the first URL if there
				// were none.
				finalVASTURL = vast.lastRedirectURL;
				String compositeVast = vast.compositeVAST;
				ret = parseVAST(compositeVast, channelId, count, did, contentId);	//give it to gateway to parse
				if ( ret != null && ret.length > 0 ) {
					bAdsReturned = true;
				}
			}
		} finally {
			//report on status of this request
			RemoteGateway.reportVASTRequest(channelId, count, contentId, bAttemptMade, bAdsReturned, did,
				originalVASTURL, finalVASTURL);
		}
		return ret;
	}

	/**
	 * Returns a composite VAST which contains the consecutive wrapper
	 * (redirects) content, up to MAX_VAST_WRAPPERS redirects, concatenated by the string
	 * -----FLIPPS-----
	 * 
	 * @param vastURL the fetch URL
	 * @param compositeVast accumulated VAST string
     * @return The VASTResponse object containing the composite VAST and last URL
	 */
	private VASTResponse getVAST(String vastURL, String compositeVast) throws IOException {
		byte[] content = getURL(vastURL);
		String lastRedirectURL = vastURL;
		
		// Empty or failed fetches throw; inside a redirect the caller's catch keeps what was
		// gathered so far.
		if (content == null || content.length == 0) {
			throw new IOException("Error retrieving VAST");
		}
		
		if (content != null && content.length > 0) {
			// The separator goes only between documents, never before the first.
			if (compositeVast.length() > 0) {
				compositeVast += "-----FLIPPS-----";
			}
			try {
				compositeVast += new String(content, "UTF8");
				// The XML is parsed only to find a wrapper redirect; the composite keeps the raw
				// text.
				DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				domFactory.setNamespaceAware(true);
				// do not resolve external entities from the remote document
				domFactory.setExpandEntityReferences(false);
				try {
					// A parser that does not support these features is used as configured.
					domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
				}
				DocumentBuilder builder = domFactory.newDocumentBuilder();
				Document dDoc = builder.parse(new ByteArrayInputStream(content));
				XPathFactory factory = XPathFactory.newInstance();
				XPath xPath = factory.newXPath();
				// Evaluates to an empty string when the document is not a wrapper, which ends the
				// chain.
				String redirectURL = xPath.compile("/VAST/Ad/Wrapper/VASTAdTagURI").evaluate(dDoc);
				if (redirectURL != null && redirectURL.length() > 0
						&& compositeVast.split("-----FLIPPS-----", -1).length <= MAX_VAST_WRAPPERS) {
					VASTResponse redirectResp = getVAST(redirectURL, compositeVast);
					compositeVast = redirectResp.compositeVAST;
					lastRedirectURL = redirectResp.lastRedirectURL;
				}
			} catch (Exception e) {
			}
		}
		return new VASTResponse(compositeVast, lastRedirectURL);
	}

	private byte[] getURL(String url) {
		byte[] rc = null;
		HttpURLConnection connection = null;
		try {
			URL adUrl = new URL(url);
			connection = (HttpURLConnection) adUrl.openConnection();
			// Both timeouts are 15 seconds; any IOException, a non-200 code or an empty body
			// yields null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setDoOutput(false);
			InputStream in = connection.getInputStream();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Invalid response code: "
						+ connection.getResponseCode());
			}
			rc = IOUtils.readStreamAsByte(in);
			if (rc.length == 0) {
				throw new IOException("No response.");
			}
		} catch (IOException e) {
			Log.e(TAG, "error getting ads", e);
			rc = null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return rc;
	}

	private byte[] postURL(String url, byte[] body) {
		byte[] rc = null;
		HttpURLConnection connection = null;
		OutputStream out = null;
		try {
			URL adUrl = new URL(url);
			connection = (HttpURLConnection) adUrl.openConnection();
			// Only the connect timeout (10 seconds) is set; no read timeout is set here.
			connection.setRequestProperty("Content-Length", Long.toString(body.length));
			connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();

			out = connection.getOutputStream();
			out.write(body);
			out.flush();
			out.close();
			// Clearing the reference stops the finally block from closing the stream a second
			// time.
			out = null;
			
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Invalid response code: "
						+ connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			rc = IOUtils.readStreamAsByte(in);
			if (rc.length == 0) {
				throw new IOException("No response.");
			}
		} catch (IOException e) {
			Log.e(TAG, "error getting ads", e);
			rc = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return rc;
	}

	private AdItem[] parseVAST(String vast, int channelId, int count, int did, String contentId) {
		AdItem[] ret = null;	//the values returned

		// parse=1 asks the stream server to parse the posted VAST and return ad data.
		String adForm2 = "http://" + RemoteGateway.streamServer + "/r/GetAd?channelId=" + channelId
			+ "&viewCount=" + count
			+ "&sid=" + RemoteGateway.gwSessionId
			+ "&did=" + did
			+ "&vid=" + contentId
			+ "&parse=1";
		byte[] rc =  postURL(adForm2, vast.getBytes());
		String result = null;
		// A failed post yields null instead of any error ad.
		if (rc == null || rc.length == 0) {
			ret = null;  //do not return error ads, just return null
		} else {
			JSONObject response;
			String status;
			try {
				result = new String(rc, "UTF8");
				JSONObject obj = new JSONObject(result);
				response = obj.getJSONObject("response");
				status = response.getString("status");
			} catch (Exception e) {
				Log.e("TAG", "error getting ads", e);
				return null;
			}
			// Only "ok" yields a result, a one-element array; every other status, known or not,
			// gives null.
			ret = new AdItem[1];    //parse based on status
			if ("ok".equals(status)) {
				AdItem adItem = new AdItem();
				// Fields are copied from the JSON response, then the channel id is set from the
				// argument.
				JSONUtils.populate(adItem, response);
				adItem.setChannelId(channelId);
				ret[0] = adItem;
			} else if ("error".equals(status)) {
				ret = null;
				Log.e(TAG, "error getting ads");
			} else if ("missing_channel_id".equals(status)) {
				ret = null;
				Log.e(TAG, "error getting ads: Missing or invalid channel ID");
			} else if ("missing_view_count".equals(status)) {
				ret = null;
				Log.e(TAG, "error getting ads: Missing or invalid view count");
			} else {
				ret = null;    //all error ads => no ad
			}
		}
		return ret;
	}

    /**
     * Loads the related videos/items from the server
     *
     * @param relatedItemId The id of the related item (single video)
     * @return The VideoList containing the related items
     */
    private VideoList loadRelated(String relatedItemId) {
        String uri;
        FlippsHttpResponse flippsHttpResponse;
        byte[] responseData;
        String responseXML;

        // On failure this empty list is returned and not cached, so the next getRelated call tries
        // again.
        VideoList result = new VideoList();
        uri = "http://" + RemoteGateway.appServer + "/app/";
        AmsProperties props = AmsProperties.getInstance("r");
        props.setProperty("u", relatedItemId);

        try {
            flippsHttpResponse = RemoteGateway.doGetRequest(uri, ".browse", props, -1);
            responseData = flippsHttpResponse.getBody();
            if ((responseData == null) || (responseData.length == 0)) {
                throw new IOException("No response.");
            }

            responseXML = new String(ParamCrypt.getInstance().decompress(responseData), "UTF8");
            Gson gson = new Gson();
            result = gson.fromJson(responseXML, VideoList.class);

            List<Layout> layouts = result.getLayouts();
            for (Layout layout : layouts) {
                layout.setVideoList(result);
                layout.setId(String.valueOf(id++));
                List<FeedItem> items = layout.getItems();
                for (FeedItem item : items) {
                    item.setLayout(layout);
                    item.setDefaultThumbnailUrl(item.getThumbnailUrl());
                    item.setThumbnailUrl(null);
                }
            }
            result.setHash(RELATED_ID_PREFIX + relatedItemId);
            // Cached only after a successful parse, under the prefixed hash that getRelated looks
            // up.
            videoLists.add(result);

        } catch (Exception ex) {
            Log.e(TAG, "Action r", ex);
        }

        return result;
   }

    /**
     * Returns the related videos/items
     *
     * @param relatedItemId The id of the related item (single video)
     * @return The VideoList containing the related items
     */
    public synchronized VideoList getRelated(String relatedItemId) {
        // This local shadows the layout id counter field.
        String id = RELATED_ID_PREFIX + relatedItemId;
        VideoList result = getVideoList(id);
        if (result == null) {
            result = loadRelated(relatedItemId);
        }
        return result;
    }

    /**
     * Only builds a temporary channel; it is not added to channels, so getChannelById won't find
     * it and getChannels would skip it as temporary anyway.
     */
    public Channel addChannel(int channelId) {
		Channel retVal = new Channel();
		retVal.setChannelId(channelId);
		retVal.setTemporary(true);
		retVal.setId(String.valueOf(channelId));
		retVal.setSupportsSearch(true);
		return retVal;
	}

	/**
	 * Returns the live map, which reloadContent clears and refills.
	 */
	public Map<String, Tag> getTags() {
		return tags;
	}

	public Tag getTag(String tagName) {
		return tags.get(tagName);
	}

	/**
	 * Appends to the map without clearing it; a repeated tag name replaces the earlier tag.
	 */
	public void initTags(JSONArray tagsJsonArray) {
		if (tagsJsonArray != null && tagsJsonArray.length() > 0) {
			for (int i = 0; i < tagsJsonArray.length(); i++) {
				try {
					JSONObject tagJSON = tagsJsonArray.getJSONObject(i);
					Tag tag = Tag.fromJSON(tagJSON);
					tags.put(tag.getName(), tag);
				} catch (JSONException e) {
					Log.e(TAG, "error parsing tag", e);
				}
			}
		}
	}

	public void initSignupImages(String[] imageUrls) {
		// Ignored unless the loaded config asks for login, so Config must be loaded before this
		// call.
		if (RemoteGateway.Config.askLogin && imageUrls != null && imageUrls.length > 0) {
			this.signupImageUrls = imageUrls;
		}
	}

	public String[] getSignUpImageUrls() {
		return signupImageUrls;
	}

	/**
	 * Appends without clearing; when Config.startChannelId is not -1, every parsed tab is
	 * deselected.
	 */
	public void initTabs(JSONArray tabsJsonArray) {
		if (tabsJsonArray != null && tabsJsonArray.length() > 0) {
			for (int i = 0; i < tabsJsonArray.length(); i++) {
				try {
					JSONObject tabJSON = tabsJsonArray.getJSONObject(i);
					Tab tab = Tab.fromJSON(tabJSON);
					if (RemoteGateway.Config.startChannelId != -1) {
						tab.setSelected(false);
					}
					tabs.add(tab);
				} catch (JSONException e) {
					Log.e(TAG, "error parsing tab", e);
				}
			}
		}
	}

	/**
	 * Returns the live list that reloadContent clears and refills.
	 */
	public List<Tab> getTabs() {
		return tabs;
	}

}
