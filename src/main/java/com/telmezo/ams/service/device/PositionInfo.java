/*
 * Holds playback position data for a device: the eight GetPositionInfo fields plus a transport
 * state. Instances come either from fromUPnPResponse, which copies a parsed UPnP response, or from
 * the default constructor. In the latter case fields are filled through the three setters, as
 * RokuAdapter does.
 */
package com.telmezo.ams.service.device;

public class PositionInfo {

	/**
	 * These equal the local element names that GetPositionInfoUPnPResponse queries.
	 */
	protected static final String AGR_TRACK = "Track";		
	protected static final String AGR_TRACK_DURATION = "TrackDuration";
	protected static final String AGR_TRACK_METADATA = "TrackMetaData";
	protected static final String AGR_TRACK_URI = "TrackURI";
	protected static final String AGR_REL_TIME = "RelTime";
	protected static final String AGR_ABS_TIME = "AbsTime";
	protected static final String AGR_REL_COUNT = "RelCount";
	protected static final String AGR_ABS_COUNT = "AbsCount";
	
	/**
	 * Fields without a setter change only through fromUPnPResponse.
	 */
	private String track;		
	private String trackDuration;
	private String trackMetaData;
	private String trackURI;
	private String relTime;
	private String absTime;
	private String relCount;
	private String absCount;
	
	/**
	 * Not part of the GetPositionInfo response; fromUPnPResponse leaves it null, so callers set it
	 * separately.
	 */
	private String currentTransportState;
	
	/**
	 * Copies all eight response fields as they are. A value may be null when the response body was
	 * empty or unparsable, or "" when its element was missing.
	 */
	public static PositionInfo fromUPnPResponse(GetPositionInfoUPnPResponse response) {
		PositionInfo result = new PositionInfo();
		result.track = response.getTrack();
		result.trackDuration = response.getTrackDuration();
		result.trackMetaData = response.getTrackMetaData();
		result.trackURI = response.getTrackURI();
		result.relTime = response.getRelTime();
		result.absTime = response.getAbsTime();
		result.relCount = response.getRelCount();
		result.absCount = response.getAbsCount();
		return result;
	}

	public String getTrack() {
		return track;
	}

	public String getTrackDuration() {
		return trackDuration;
	}
	
	public void setTrackDuration(String trackDuration) {
		this.trackDuration = trackDuration;
	}

	public String getTrackMetaData() {
		return trackMetaData;
	}

	public String getTrackURI() {
		return trackURI;
	}

	public String getRelTime() {
		return relTime;
	}

	public String getAbsTime() {
		return absTime;
	}

	public String getRelCount() {
		return relCount;
	}

	public String getAbsCount() {
		return absCount;
	}

	public String getCurrentTransportState() {
		return currentTransportState;
	}
	
	public void setCurrentTransportState(String value) {
		this.currentTransportState = value;
	}
	
	public void setRelTime(String value) {
		this.relTime = value;
	}

	/**
	 * Null fields print as the text "null".
	 */
	@Override
	public String toString() {
		return "PositionInfo [track=" + track + ", trackDuration="
				+ trackDuration + ", trackMetaData=" + trackMetaData
				+ ", trackURI=" + trackURI + ", relTime=" + relTime
				+ ", absTime=" + absTime + ", relCount=" + relCount
				+ ", absCount=" + absCount + ", currentTransportState="
				+ currentTransportState + "]";
	}
	
}
