package com.telmezo.ams.upnp.av.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmezo.ams.data.Channel;

/**
 * One entry of the content tree as the UI sees it: a container or a playable item from the phone,
 * a remote channel or another media server. It is passed to the UI across the service's AIDL
 * interface, so it is Parcelable.
 */
public class ControllerItem implements Parcelable {
	/**
	 * Id of the node in the content directory the item was read from.
	 */
	private String nodeId;
	private String parentID;
	private String title;
	private boolean container;
	private boolean searchResultsContainer;
	private String mediaType;
	private String resource;
	/**
	 * 1 a file on the phone, 2 an item of a remote channel, 3 an item of another media server on the network.
	 */
	private int sourceType;
	private Channel channel;
	/**
	 * Length in seconds, 0 if unknown.
	 */
	private int duration;
	private String thumbnail;
	private String bigThumbnail;
	private String originalUrl;
	/**
	 * Date as shown to the user.
	 */
	private String displayDate;
	/**
	 * Time of the item (milliseconds since the epoch), 0 if unknown.
	 */
	private long timestamp;
	private String description;
	private long viewCount;
	private double rating;
	private String directLink;
	private String directorName;
	private String stars;
	private String storyBy;
	private String releaseDate;
	private String pageUrl;
	private String channelIcon;
	/**
	 * Row id of the file in the phone's media store, for local files.
	 */
	private long dbId;

	public ControllerItem() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	protected ControllerItem(Parcel in) {
		nodeId = in.readString();
		parentID = in.readString();
		title = in.readString();
		container = in.readInt() != 0;
		searchResultsContainer = in.readInt() != 0;
		mediaType = in.readString();
		resource = in.readString();
		sourceType = in.readInt();
		channel = in.readParcelable(Channel.class.getClassLoader());
		duration = in.readInt();
		thumbnail = in.readString();
		bigThumbnail = in.readString();
		originalUrl = in.readString();
		displayDate = in.readString();
		timestamp = in.readLong();
		description = in.readString();
		viewCount = in.readLong();
		rating = in.readDouble();
		directLink = in.readString();
		directorName = in.readString();
		stars = in.readString();
		storyBy = in.readString();
		releaseDate = in.readString();
		pageUrl = in.readString();
		channelIcon = in.readString();
		dbId = in.readLong();
	}

	public static final Parcelable.Creator<ControllerItem> CREATOR = new Parcelable.Creator<ControllerItem>() {
		@Override
		public ControllerItem createFromParcel(Parcel in) {
			return new ControllerItem(in);
		}

		@Override
		public ControllerItem[] newArray(int size) {
			return new ControllerItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(nodeId);
		out.writeString(parentID);
		out.writeString(title);
		out.writeInt(container ? 1 : 0);
		out.writeInt(searchResultsContainer ? 1 : 0);
		out.writeString(mediaType);
		out.writeString(resource);
		out.writeInt(sourceType);
		out.writeParcelable(channel, flags);
		out.writeInt(duration);
		out.writeString(thumbnail);
		out.writeString(bigThumbnail);
		out.writeString(originalUrl);
		out.writeString(displayDate);
		out.writeLong(timestamp);
		out.writeString(description);
		out.writeLong(viewCount);
		out.writeDouble(rating);
		out.writeString(directLink);
		out.writeString(directorName);
		out.writeString(stars);
		out.writeString(storyBy);
		out.writeString(releaseDate);
		out.writeString(pageUrl);
		out.writeString(channelIcon);
		out.writeLong(dbId);
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isContainer() {
		return container;
	}

	public void setContainer(boolean container) {
		this.container = container;
	}

	public boolean isSearchResultsContainer() {
		return searchResultsContainer;
	}

	public void setSearchResultsContainer(boolean searchResultsContainer) {
		this.searchResultsContainer = searchResultsContainer;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getBigThumbnail() {
		return bigThumbnail;
	}

	public void setBigThumbnail(String bigThumbnail) {
		this.bigThumbnail = bigThumbnail;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}

	public String getDisplayDate() {
		return displayDate;
	}

	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getViewCount() {
		return viewCount;
	}

	public void setViewCount(long viewCount) {
		this.viewCount = viewCount;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public String getDirectLink() {
		return directLink;
	}

	public void setDirectLink(String directLink) {
		this.directLink = directLink;
	}

	public String getDirectorName() {
		return directorName;
	}

	public void setDirectorName(String directorName) {
		this.directorName = directorName;
	}

	public String getStars() {
		return stars;
	}

	public void setStars(String stars) {
		this.stars = stars;
	}

	public String getStoryBy() {
		return storyBy;
	}

	public void setStoryBy(String storyBy) {
		this.storyBy = storyBy;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getChannelIcon() {
		return channelIcon;
	}

	public void setChannelIcon(String channelIcon) {
		this.channelIcon = channelIcon;
	}

	public long getDbId() {
		return dbId;
	}

	public void setDbId(long dbId) {
		this.dbId = dbId;
	}

	/**
	 * The date shown as how recent the item is.
	 */
	public String getRecency() {
		return displayDate;
	}

	public boolean isPhoto() {
		return mediaType != null && mediaType.startsWith("image");
	}

	/**
	 * True when the item plays from an HLS playlist (.m3u8).
	 */
	public boolean isM3U8() {
		if (mediaType != null && mediaType.toLowerCase().indexOf("mpegurl") != -1) {
			return true;
		}
		return com.telmezo.ams.service.data.FeedItem.isM3U8Link(directLink != null ? directLink : resource);
	}

	/**
	 * Only items with a web page can be shared, since the page link is what gets posted.
	 */
	public boolean isAllowedForFacebookSharing() {
		return pageUrl != null && pageUrl.length() > 0;
	}
}
