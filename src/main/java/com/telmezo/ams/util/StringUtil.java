package com.telmezo.ams.util;

import com.telmezo.ams.AmsApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Text helpers.
 */
public class StringUtil {

    /**
     * A string resource of the application, for code that holds no Context.
     */
    public static String getString(int resId) {
        return AmsApplication.getContext().getString(resId);
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits. Null gives null.
     */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the text is a whole number that fits an int ("42", "-7"); null and "" are not.
     */
    public static boolean isInteger(String text) {
        if (text == null) {
            return false;
        }
        try {
            Integer.parseInt(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The text for a URL query or form (UTF-8); null gives "".
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes a URL shorter for the gateway's link token by turning "http://host/path" into the
     * scheme-relative "//host/path" (RFC 3986), which the gateway resolves against http again.
     * Other text, https URLs included, is returned unchanged.
     */
    public static String shorten(String url) {
        if (url != null && url.regionMatches(true, 0, "http://", 0, 7)) {
            return url.substring(5);
        }
        return url;
    }

    /**
     * Turns the XML entities back into characters: the five named ones (&amp;amp; &amp;lt;
     * &amp;gt; &amp;quot; &amp;apos;) and numeric ones (&amp;#233; &amp;#xE9;). Unknown or broken
     * entities stay as they are. Null gives null.
     */
    public static String xmlUnescapeSpecialSymbols(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '&') {
                int end = text.indexOf(';', i + 1);
                if (end > i + 1 && end - i <= 12) {
                    String entity = text.substring(i + 1, end);
                    String replacement = entityValue(entity);
                    if (replacement != null) {
                        sb.append(replacement);
                        i = end + 1;
                        continue;
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static String entityValue(String entity) {
        if ("amp".equals(entity)) {
            return "&";
        } else if ("lt".equals(entity)) {
            return "<";
        } else if ("gt".equals(entity)) {
            return ">";
        } else if ("quot".equals(entity)) {
            return "\"";
        } else if ("apos".equals(entity)) {
            return "'";
        } else if (entity.startsWith("#")) {
            try {
                int codePoint;
                if (entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')) {
                    codePoint = Integer.parseInt(entity.substring(2), 16);
                } else {
                    codePoint = Integer.parseInt(entity.substring(1));
                }
                if (Character.isValidCodePoint(codePoint)) {
                    return new String(Character.toChars(codePoint));
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
