/*
 * Holds the HTTP status of a UPnP reply and the UPnP error code parsed from its body; the
 * action-specific subclasses that UPnPRequest creates extend it.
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

public class UPnPResponse {
    private int statusCode = 0;
    private int errorCode = 0;

    public UPnPResponse(int httpStatus, byte[] content) {
        statusCode = httpStatus;
        parseUpnpErrorCode(content);
    }
    
    public int getErrorCode() {
        return errorCode;
    }
    
    public int getStatusCode() {
        return statusCode;
    }
    
    /**
     * Takes the text of the first element whose local name is errorCode, whatever its namespace;
     * for example, a fault with 716 in that element sets errorCode to 716. An empty body, non-XML
     * content, no such element, or text with spaces or non-digits leaves 0, because each exception
     * is swallowed.
     */
    private void parseUpnpErrorCode(byte[] content) {
        if (content.length > 0) {
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            domFactory.setNamespaceAware(true);
            domFactory.setExpandEntityReferences(false);
            try {
                // DOCTYPE declarations are refused only where the parser supports this feature;
                // elsewhere parsing goes on without it.
                domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            
            try {
                DocumentBuilder builder = domFactory.newDocumentBuilder();
                Document dDoc = builder.parse(new ByteArrayInputStream(content));
                XPathFactory pathf = XPathFactory.newInstance();    
                XPath xp = pathf.newXPath();
                String error = (String)xp.evaluate("//*[local-name()='errorCode']/text()", dDoc, XPathConstants.STRING);
                if (error != null && error.length()>0) {
                    errorCode = Integer.parseInt(error);
                }
            } catch (Exception e) {
            }
        }
    }
}
