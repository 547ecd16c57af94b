/*
 * Carries one ad tracking pixel across process boundaries as a Parcelable: the private Parcel
 * constructor reads event, url and consumed in exactly the order writeToParcel writes them, so any
 * new field must be added at the same place in both.
 */
package com.telmezo.ams.upnp.av.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ad tracking pixel: the URL to call when the player reaches the event ("start",
 * "fullscreen", "firstQuartile", "complete", "stop"), and whether it has been called.
 */
public class TrackingEvent implements Parcelable {

	private String event;
	private String url;
	private boolean consumed;

	public TrackingEvent() {
	}

	/**
	 * Private, so a parcel is turned back into an instance only through CREATOR.
	 */
	private TrackingEvent(Parcel in) {
		event = in.readString();
		url = in.readString();
		// The flag travels as an int written as 1 or 0; any nonzero value reads back as true.
		consumed = in.readInt() != 0;
	}

	public static final Parcelable.Creator<TrackingEvent> CREATOR = new Parcelable.Creator<TrackingEvent>() {
		@Override
		public TrackingEvent createFromParcel(Parcel in) {
			return new TrackingEvent(in);
		}

		@Override
		public TrackingEvent[] newArray(int size) {
			return new TrackingEvent[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(event);
		out.writeString(url);
		out.writeInt(consumed ? 1 : 0);
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void setConsumed(boolean consumed) {
		this.consumed = consumed;
	}
}
