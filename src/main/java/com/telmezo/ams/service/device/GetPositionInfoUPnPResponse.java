/*
 * Parses a UPnP GetPositionInfo response body into eight string fields, exposed through getters
 * and copied out by PositionInfo.fromUPnPResponse. The base constructor runs first. The body is
 * then parsed once as a namespace-aware DOM, and each field is pulled with its own XPath query on
 * the element's local name. Fields stay null when the body is empty or cannot be parsed.
 */
package com.telmezo.ams.service.device;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class GetPositionInfoUPnPResponse extends UPnPResponse {

	private String track;		
	private String trackDuration;
	private String trackMetaData;
	private String trackURI;
	private String relTime;
	private String absTime;
	private String relCount;
	private String absCount;
	
	/**
	 * responseBody must be non-null, since parsePositionInfo reads its length outside any try
	 * block.
	 */
	public GetPositionInfoUPnPResponse(int responseCode, byte[] responseBody) {
		super(responseCode, responseBody);
		parsePositionInfo(responseBody);		
	}

	public String getTrack() {
		return track;
	}
	
	public String getTrackDuration() {
		return trackDuration;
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
	
	/**
	 * An empty array skips parsing entirely and leaves every field null.
	 */
	private void parsePositionInfo(byte[] responseBody) {		
		if (responseBody.length > 0) {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			// Reject DOCTYPE declarations where the parser supports it
			try {
				domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException ex) {}
			try {
				DocumentBuilder builder = domFactory.newDocumentBuilder();
				Document doc = builder.parse(new ByteArrayInputStream(responseBody));
				XPath xPath = XPathFactory.newInstance().newXPath();
				// Each query sits in its own try, so a failure on one field leaves the others set.
				// Evaluating text() as STRING yields the first matching text node, or "" when the
				// element is absent or empty, so a missing Track gives "" rather than null.
				try {
					// local-name() ignores namespace prefixes, so both a prefixed element such as
					// u:Track and an unprefixed Track match.
					track = (String) xPath.evaluate("//*[local-name()='Track']/text()", doc, XPathConstants.STRING);
				}
				catch (Exception ex) {}
				try {
					trackDuration = (String) xPath.evaluate("//*[local-name()='TrackDuration']/text()", doc, XPathConstants.STRING);
				}
				catch (Exception ex) {}
				try {
					trackMetaData = (String) xPath.evaluate("//*[local-name()='TrackMetaData']/text()", doc, XPathConstants.STRING);
				}
				catch (Exception ex) {}
				try {
					trackURI = (String) xPath.evaluate("//*[local-name()='TrackURI']/text()", doc, XPathConstants.STRING);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					relTime = (String) xPath.evaluate("//*[local-name()='RelTime']/text()", doc, XPathConstants.STRING);
				}
				catch (Exception ex) {}
				
				try {
					absTime = (String) xPath.evaluate("//*[local-name()='AbsTime']/text()", doc, XPathConstants.STRING);
				}
				catch (Exception ex) {}
				try {
					relCount = (String) xPath.evaluate("//*[local-name()='RelCount']/text()", doc, XPathConstants.STRING);
				}
				catch (Exception ex) {}
				try {
					absCount = (String) xPath.evaluate("//*[local-name()='AbsCount']/text()", doc, XPathConstants.STRING);
				}
				catch (Exception ex) {}
				
			}
			catch (Exception ex) {
			}
		}
	}
	
}
