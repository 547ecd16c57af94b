/*
 * Parses a UPnP GetTransportInfo response body into three strings: transport state, transport
 * status and speed. The constructor hands the body to the base class, then parses it once as a
 * namespace-aware DOM. It runs one XPath query per field, matching elements by local name, and
 * TransportInfo.fromUPnPResponse copies the results.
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

public class GetTransportInfoUPnPResponse extends UPnPResponse {

	private String currentTransportState;
	
	private String currentTransportStatus;
	
	private String currentSpeed;
	
	public GetTransportInfoUPnPResponse(int responseCode, byte[] responseBody) {
		super(responseCode, responseBody);
		parseTransportInfo(responseBody);
	}
	
	public String getCurrentTransportState() {
		return currentTransportState;
	}
	
	public String getCurrentTransportStatus() {
		return currentTransportStatus;
	}
	
	public String getCurrentSpeed() {
		return currentSpeed;
	}
	
	private void parseTransportInfo(byte[] responseBody) {
		// An empty body skips parsing and leaves all three fields null. A non-null array is
		// required, since its length is read unguarded.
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
				// Separate try blocks keep one failing query from losing the rest, and a missing
				// element gives "" rather than null.
				try {
					currentTransportState = (String) xPath.evaluate("//*[local-name()='CurrentTransportState']/text()", doc, XPathConstants.STRING);
				}
				catch (Exception ex) {}
				try {
					currentTransportStatus = (String) xPath.evaluate("//*[local-name()='CurrentTransportStatus']/text()", doc, XPathConstants.STRING);
				}
				catch (Exception ex) {}
				try {
					currentSpeed = (String) xPath.evaluate("//*[local-name()='CurrentSpeed']/text()", doc, XPathConstants.STRING);
				}
				catch (Exception ex) {}
				
			}
			catch (Exception ex) {
			}
		}
	}

}
