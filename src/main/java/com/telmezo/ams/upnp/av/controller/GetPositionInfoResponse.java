/*
 * Carries a playback-position reply as plain strings. fromAction copies eight output arguments
 * (track, duration, metadata, URI, relative and absolute time and count) out of a CyberGarage
 * Action. The Parcelable methods move all nine fields, including currentTransportState, between
 * Android components. currentTransportState is filled only by its setter or by a parcel, since no
 * action argument feeds it here.
 */
package com.telmezo.ams.upnp.av.controller;

import android.os.Parcel;
import android.os.Parcelable;

import org.cybergarage.upnp.Action;

public class GetPositionInfoResponse implements Parcelable {
	/**
	 * Returns 0 because the parcel holds only strings, with no file descriptors that Android would
	 * need flagged.
	 */
	public int describeContents() {
        return 0;
    }

	// Output Arguments
	protected static final String AGR_TRACK = "Track";
	protected static final String AGR_TRACK_DURATION = "TrackDuration";
	protected static final String AGR_TRACK_METADATA = "TrackMetaData";
	protected static final String AGR_TRACK_URI = "TrackURI";
	protected static final String AGR_REL_TIME = "RelTime";
	protected static final String AGR_ABS_TIME = "AbsTime";
	protected static final String AGR_REL_COUNT = "RelCount";
	protected static final String AGR_ABS_COUNT = "AbsCount";
	
    /**
     * Not read from the action in fromAction; it stays null until setCurrentTransportState is
     * called or a parcel supplies it.
     */
    private String currentTransportState;
	private String trackDuration;
	
    private String track;
	private String trackMetaData;
	private String trackURI;
	private String relTime;
	private String absTime;
	private String relCount;
	private String absCount;
	
	protected GetPositionInfoResponse()
	{}

	/**
	 * Reads each output argument by its name constant into a fresh instance, leaving
	 * currentTransportState unset.
	 */
	protected static GetPositionInfoResponse fromAction(Action action)
    {
        GetPositionInfoResponse result = new GetPositionInfoResponse();
        result.track = action.getArgumentValue(AGR_TRACK);
        result.trackDuration = action.getArgumentValue(AGR_TRACK_DURATION);
        result.trackMetaData = action.getArgumentValue(AGR_TRACK_METADATA);
        result.trackURI = action.getArgumentValue(AGR_TRACK_URI);
        result.relTime = action.getArgumentValue(AGR_REL_TIME);
        result.absTime = action.getArgumentValue(AGR_ABS_TIME);
        result.relCount = action.getArgumentValue(AGR_REL_COUNT);
        result.absCount = action.getArgumentValue(AGR_ABS_COUNT);
        return result;
    }
	
    /**
     * Reads the nine strings in exactly the order writeToParcel writes them; reordering one side
     * without the other would silently put, say, the duration into track.
     */
    private GetPositionInfoResponse(Parcel parcel)
    {
    	track = parcel.readString();
    	trackDuration = parcel.readString();
    	trackMetaData = parcel.readString();
    	trackURI = parcel.readString();
    	relTime = parcel.readString();
    	absTime = parcel.readString();
    	relCount = parcel.readString();
    	absCount = parcel.readString();
    	currentTransportState = parcel.readString();
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
    	parcel.writeString(track);
    	parcel.writeString(trackDuration);
    	parcel.writeString(trackMetaData);
    	parcel.writeString(trackURI);
    	parcel.writeString(relTime);
    	parcel.writeString(absTime);
    	parcel.writeString(relCount);
    	parcel.writeString(absCount);
    	parcel.writeString(currentTransportState);
    }

    /**
     * Android looks up this public static CREATOR by name when unmarshalling; createFromParcel
     * delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<GetPositionInfoResponse> CREATOR = new Parcelable.Creator<GetPositionInfoResponse>()
    {
        public GetPositionInfoResponse[] newArray(int size)
        {
            return new GetPositionInfoResponse[size];
        }

        public GetPositionInfoResponse createFromParcel(Parcel source)
        {
			return new GetPositionInfoResponse(source);
        }
    };

	public String getTrack()
	{
		return track;
	}
	public String getTrackDuration()
	{
		return trackDuration;
	}

	/**
	 * Overwrites the duration taken from the action, and the new value is what writeToParcel then
	 * sends.
	 */
	public void setTrackDuration(String trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	public String getTrackMetaData()
	{
		return trackMetaData;
	}

	public String getTrackURI()
	{
		return trackURI;
	}

	public String getRelTime()
	{
		return relTime;
	}

	public String getAbsTime()
	{
		return absTime;
	}

	public String getRelCount()
	{
		return relCount;
	}

	public String getAbsCount()
	{
		return absCount;
	}

	public String getCurrentTransportState()
	{
		return currentTransportState;
	}
	
	public void setCurrentTransportState(String currentTransportState)
	{
		this.currentTransportState = currentTransportState;
	}
	
	/**
	 * Replaces the relative time read from the action; later parcels carry the replaced value.
	 */
	public void setRelTime(String relTime)
	{
		this.relTime = relTime;
	}
}
