package com.telmezo.ams.util;

/**
 * XML text helpers.
 */
public class XMLUtil {

    /**
     * Escapes the five characters XML reserves, so the text can be put inside an element or an
     * attribute value (for example DIDL-Lite metadata inside a SOAP body). Null gives "".
     */
    public static String escapeXMLChars(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
