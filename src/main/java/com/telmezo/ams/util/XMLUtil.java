package com.telmezo.ams.util;

import org.cybergarage.xml.XML;

/**
 * XML text helpers.
 */
public class XMLUtil {

    /**
     * Escapes the five characters XML reserves, so the text can be put inside an element or an
     * attribute value (for example DIDL-Lite metadata inside a SOAP body). Null gives "".
     */
    public static String escapeXMLChars(String text) {
        return text == null ? "" : XML.escapeXMLChars(text);
    }
}
