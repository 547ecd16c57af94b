package com.telmezo.ams.upnp.av.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video ad played before an item: the ad's media file, its length (duration, in seconds), the
 * channel it is shown for and the tracking pixels to call while it plays.
 */
public class AdItem extends ControllerItem {

	private String mediaFile;
	private int channelId;
	private TrackingEvent[] trackingEvents;

	public AdItem() {
	}

	protected AdItem(Parcel in) {
		super(in);
		mediaFile = in.readString();
		channelId = in.readInt();
		trackingEvents = in.createTypedArray(TrackingEvent.CREATOR);
	}

	public static final Parcelable.Creator<AdItem> CREATOR = new Parcelable.Creator<AdItem>() {
		@Override
		public AdItem createFromParcel(Parcel in) {
			return new AdItem(in);
		}

		@Override
		public AdItem[] newArray(int size) {
			return new AdItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(mediaFile);
		out.writeInt(channelId);
		out.writeTypedArray(trackingEvents, flags);
	}

	public String getMediaFile() {
		return mediaFile;
	}

	public void setMediaFile(String mediaFile) {
		this.mediaFile = mediaFile;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public TrackingEvent[] getTrackingEvents() {
		return trackingEvents;
	}

	public void setTrackingEvents(TrackingEvent[] trackingEvents) {
		this.trackingEvents = trackingEvents;
	}
}
