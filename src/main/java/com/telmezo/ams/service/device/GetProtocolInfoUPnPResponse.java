/*
 * Parses a UPnP GetProtocolInfo response and keeps the text of its Sink element, read back through
 * getSink. One namespace-aware DOM parse and a single XPath query by local name do the work.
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

public class GetProtocolInfoUPnPResponse extends UPnPResponse {

	private String sink;

	/**
	 * responseBody must be non-null, because its length is read without a guard.
	 */
	public GetProtocolInfoUPnPResponse(int responseCode, byte[] responseBody) {
		super(responseCode, responseBody);
		parseProtocolInfo(responseBody);
	}
	
	private void parseProtocolInfo(byte[] responseBody) {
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
				// Yields "" when no Sink element exists. sink stays null if the body is empty or
				// parsing throws, since the outer catch swallows every exception.
				sink = (String) xPath.evaluate("//*[local-name()='Sink']/text()", doc, XPathConstants.STRING);
			}
			catch (Exception ex) {
			}
		}
	}
	
	public String getSink() {
		return sink;
	}
}
