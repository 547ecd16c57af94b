/*
 * Mutable holder for one channel's fields, with plain getters and setters and Parcelable support
 * so it can be passed in Intents and Bundles. writeToParcel and the private Parcel constructor
 * handle the same fields in one fixed order, and they store booleans as ints 1 or 0. The framework
 * rebuilds instances through CREATOR. The nested ID class holds four named negative constants.
 */
package com.telmezo.ams.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Channel implements Parcelable {
    private String title;
    private String iconUrl;
    private String smallIconUrl;
    private String selectorClass;
    private boolean supportsSearch;
    /**
     * Only the no-arg constructor keeps -1 here; the Parcel constructor overwrites it with the
     * written value, and every other int field starts at 0.
     */
    private int searchFilterId = -1;
    private int channelId;
    private String code;
    private String subChannel;
    private String rootId;
    private boolean photoStorage;
    private boolean showRecency;
    private boolean allowed;
    private int playTo;
    private String description;
    private int categoriesCount;
    private String streamingServer;
    private String groupName;
    private int channelType;
    private boolean autoPlay;
    private int groupId;
    private boolean groupExpanded;

    /**
     * Leaves every field at its default: strings null, booleans false, and ints 0 except
     * searchFilterId.
     */
    public Channel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel holds no field names,
     * so moving or adding a field on only one side shifts every later value into the wrong field.
     */
    private Channel(Parcel parcel) {
	title = parcel.readString();
	iconUrl = parcel.readString();
	smallIconUrl = parcel.readString();
	selectorClass = parcel.readString();
	// Each boolean comes back from the int written for it: 1 gives true and any other value gives
	// false.
	supportsSearch = parcel.readInt() == 1;
	searchFilterId = parcel.readInt();
	channelId = parcel.readInt();
	code = parcel.readString();
	subChannel = parcel.readString();
	rootId = parcel.readString();
	photoStorage = parcel.readInt() == 1;
	showRecency = parcel.readInt() == 1;
	allowed = parcel.readInt() == 1;
	playTo = parcel.readInt();
	description = parcel.readString();
	categoriesCount = parcel.readInt();
	streamingServer = parcel.readString();
	groupName = parcel.readString();
	channelType = parcel.readInt();
	autoPlay = parcel.readInt() == 1;
	groupId = parcel.readInt();
	groupExpanded = parcel.readInt() == 1;
    }

    public String getTitle() {
	return title;
    }

    public String getIconUrl() {
	return iconUrl;
    }

    public String getSelectorClass() {
	return selectorClass;
    }

    public boolean isSupportsSearch() {
	return supportsSearch;
    }

    public int getSearchFilterId() {
	return searchFilterId;
    }

    public int getChannelId() {
	return channelId;
    }

    public String getCode() {
	return code;
    }

    public String getSubChannel() {
	return subChannel;
    }

    public String getRootId() {
	return rootId;
    }

    public boolean isShowRecency() {
	return showRecency;
    }

    public void setTitle(String title) {
	this.title = title;
    }

    public void setIconUrl(String iconUrl) {
	this.iconUrl = iconUrl;
    }

    public void setSelectorClass(String mSelectorClass) {
	this.selectorClass = mSelectorClass;
    }

    public void setSupportsSearch(boolean mSupportsSearch) {
	this.supportsSearch = mSupportsSearch;
    }

    public void setSearchFilterId(int mSearchFilterId) {
	this.searchFilterId = mSearchFilterId;
    }

    public void setChannelId(int mChannelId) {
	this.channelId = mChannelId;
    }

    public void setCode(String mCode) {
	this.code = mCode;
    }

    public void setSubChannel(String mSubChannel) {
	this.subChannel = mSubChannel;
    }

    public void setRootId(String mRootId) {
	this.rootId = mRootId;
    }

    public boolean isPhotoStorage() {
	return photoStorage;
    }

    public void setPhotoStorage(boolean photoStorage) {
	this.photoStorage = photoStorage;
    }

    public void setShowRecency(boolean showRecency) {
	this.showRecency = showRecency;
    }

    public boolean isAllowed() {
	return allowed;
    }

    public int getPlayTo() {
	return playTo;
    }

    public String getDescription() {
	return description;
    }

    public void setAllowed(boolean allowed) {
	this.allowed = allowed;
    }

    public void setPlayTo(int playTo) {
	this.playTo = playTo;
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public int getCategoriesCount() {
	return categoriesCount;
    }

    public void setCategoriesCount(int categoriesCount) {
	this.categoriesCount = categoriesCount;
    }

    public String getStreamingServer() {
	return streamingServer;
    }

    public void setStreamingServer(String streamingServer) {
	this.streamingServer = streamingServer;
    }

    public String getGroupName() {
	return groupName;
    }

    public void setGroupName(String groupName) {
	this.groupName = groupName;
    }

    public String getSmallIconUrl() {
	return smallIconUrl;
    }

    public void setSmallIconUrl(String smallIconUrl) {
	this.smallIconUrl = smallIconUrl;
    }

    public int getChannelType() {
	return channelType;
    }

    public void setChannelType(int channelType) {
	this.channelType = channelType;
    }

    public boolean isAutoPlay() {
	return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
	this.autoPlay = autoPlay;
    }

    public int getGroupId() {
	return groupId;
    }

    public void setGroupId(int groupId) {
	this.groupId = groupId;
    }

    public boolean isGroupExpanded() {
        return groupExpanded;
    }

    public void setGroupExpanded(boolean groupExpanded) {
        this.groupExpanded = groupExpanded;
    }

    @Override
    public int describeContents() {
	// Returns 0 because no field holds a file descriptor.
	return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
	out.writeString(title);
	out.writeString(iconUrl);
	out.writeString(smallIconUrl);
	out.writeString(selectorClass);
	out.writeInt(supportsSearch ? 1 : 0);
	out.writeInt(searchFilterId);
	out.writeInt(channelId);
	out.writeString(code);
	out.writeString(subChannel);
	out.writeString(rootId);
	out.writeInt(photoStorage ? 1 : 0);
	out.writeInt(showRecency ? 1 : 0);
	out.writeInt(allowed ? 1 : 0);
	out.writeInt(playTo);
	out.writeString(description);
	out.writeInt(categoriesCount);
	out.writeString(streamingServer);
	out.writeString(groupName);
	out.writeInt(channelType);
	out.writeInt(autoPlay ? 1 : 0);
	out.writeInt(groupId);
	out.writeInt(groupExpanded ? 1 : 0);
    }

    /**
     * The framework looks up this field by the name CREATOR to rebuild a Channel from a Parcel.
     */
    public final static Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
	@Override
	public Channel createFromParcel(Parcel in) {
	    // Delegates to the private constructor, which reads the Parcel from its current position.
	    return new Channel(in);
	}

	@Override
	public Channel[] newArray(int size) {
	    // Only allocates the typed array; every element is null until the caller fills it.
	    return new Channel[size];
	}
    };

    /**
     * Four named negative constants, -1 through -4.
     */
    public static class ID {
	public static final int MY_PHOTOS = -1;
	public static final int MY_MUSIC = -2;
	public static final int MY_VIDEOS = -3;
	public static final int MY_NETWORK = -4;
    }
}
