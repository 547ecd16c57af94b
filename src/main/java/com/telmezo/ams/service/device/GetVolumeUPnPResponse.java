/*
 * Reads CurrentVolume from a UPnP GetVolume response and exposes it as an int, with -1 meaning no
 * usable value.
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

public class GetVolumeUPnPResponse extends UPnPResponse {
	
	/**
	 * Stays -1 when the body is empty, when the XML fails to parse, when the element is missing,
	 * or when its text is not an integer.
	 */
	private int volumeLevel = -1;

	public GetVolumeUPnPResponse(int responseCode, byte[] responseBody) {
		super(responseCode, responseBody);
		parseVolumeLevel(responseBody);
	}

	public int getVolumeLevel() {
		return this.volumeLevel;
	}
	
	private void parseVolumeLevel(byte[] responseBody) {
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
				String volume = (String) xPath.evaluate("//*[local-name()='CurrentVolume']/text()", doc, XPathConstants.STRING);
				// An absent element yields "", which this test skips. Text such as "35" becomes
				// 35, while " 35" or "35.0" makes parseInt throw into the outer catch, keeping -1.
				if ((volume != null) && (volume.length() > 0)) {
					this.volumeLevel = Integer.parseInt(volume); 
				}
			}
			catch (Exception ex) {
			}
		}
	}
}
