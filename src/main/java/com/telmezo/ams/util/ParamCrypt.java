package com.telmezo.ams.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * The gateway's request encoding. The parameters of a request travel as one URL path segment
 * (the token before ".info", ".browse", ".mp4"...):
 * <ol>
 * <li>the parameters as a query string, keys sorted, keys and values URL-encoded as UTF-8:
 * "a=S&amp;l=42&amp;u=http%3A%2F%2Fh%2Fv.mp4";</li>
 * <li>its UTF-8 bytes in URL-safe Base64 ("-" and "_"), without "=" padding.</li>
 * </ol>
 * It is a reversible encoding, not a secret: {@link #decrypt(String)} gives the parameters back
 * (the gateway side uses it). Responses of ".browse" requests come compressed;
 * {@link #decompress(byte[])} restores them.
 */
public class ParamCrypt {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    private static final int[] VALUES = new int[128];

    static {
        for (int i = 0; i < VALUES.length; i++) {
            VALUES[i] = -1;
        }
        for (int i = 0; i < ALPHABET.length; i++) {
            VALUES[ALPHABET[i]] = i;
        }
    }

    private static final ParamCrypt INSTANCE = new ParamCrypt();

    private ParamCrypt() {
    }

    public static ParamCrypt getInstance() {
        return INSTANCE;
    }

    /**
     * The link token of the parameters.
     */
    public static String encrypt(AmsProperties params) {
        return encode(params);
    }

    /**
     * The parameters of a link token made by {@link #encrypt(AmsProperties)}.
     *
     * @throws IllegalArgumentException when the token is not such a token
     */
    public static AmsProperties decrypt(String token) {
        if (token == null) {
            throw new IllegalArgumentException("No token.");
        }
        String query;
        try {
            query = new String(base64Decode(token), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        AmsProperties params = new AmsProperties();
        if (query.length() == 0) {
            return params;
        }
        for (String pair : query.split("&", -1)) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("Not a parameter token: " + token);
            }
            params.put(urlDecode(pair.substring(0, eq)), urlDecode(pair.substring(eq + 1)));
        }
        return params;
    }

    /**
     * Restores a compressed response body: gzip data (starting 1f 8b) is gunzipped, zlib data is
     * inflated, anything else (plain JSON or text) is returned as it is.
     *
     * @throws IOException when gzip data is broken
     */
    public byte[] decompress(byte[] data) throws IOException {
        if (data == null || data.length < 2) {
            return data;
        }
        if ((data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B) {
            return IOUtils.readStreamAsByte(new GZIPInputStream(new ByteArrayInputStream(data)));
        }
        int cmf = data[0] & 0xFF;
        int flg = data[1] & 0xFF;
        if ((cmf & 0x0F) == 8 && (cmf >> 4) <= 7 && ((cmf << 8) | flg) % 31 == 0) {
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(data);
                ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
                byte[] buffer = new byte[8192];
                while (!inflater.finished()) {
                    int n = inflater.inflate(buffer);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        // truncated: not zlib data after all
                        return data;
                    }
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (DataFormatException e) {
                return data;
            } finally {
                inflater.end();
            }
        }
        return data;
    }

    private static String encode(Properties params) {
        StringBuilder query = new StringBuilder();
        for (String key : new TreeSet<String>(params.stringPropertyNames())) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(StringUtil.urlEncode(key)).append('=').append(StringUtil.urlEncode(params.getProperty(key)));
        }
        try {
            return base64Encode(query.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Encode(byte[] data) {
        StringBuilder sb = new StringBuilder((data.length * 4 + 2) / 3);
        int i = 0;
        for (; i + 2 < data.length; i += 3) {
            int n = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
            sb.append(ALPHABET[(n >> 18) & 0x3F]).append(ALPHABET[(n >> 12) & 0x3F])
              .append(ALPHABET[(n >> 6) & 0x3F]).append(ALPHABET[n & 0x3F]);
        }
        int rest = data.length - i;
        if (rest == 1) {
            int n = (data[i] & 0xFF) << 16;
            sb.append(ALPHABET[(n >> 18) & 0x3F]).append(ALPHABET[(n >> 12) & 0x3F]);
        } else if (rest == 2) {
            int n = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8);
            sb.append(ALPHABET[(n >> 18) & 0x3F]).append(ALPHABET[(n >> 12) & 0x3F])
              .append(ALPHABET[(n >> 6) & 0x3F]);
        }
        return sb.toString();
    }

    private static byte[] base64Decode(String text) {
        int length = text.length();
        while (length > 0 && text.charAt(length - 1) == '=') {
            length--;
        }
        if (length % 4 == 1) {
            throw new IllegalArgumentException("Not a parameter token: " + text);
        }
        byte[] out = new byte[length * 3 / 4];
        int bits = 0;
        int count = 0;
        int pos = 0;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            int v = c < 128 ? VALUES[c] : -1;
            if (v < 0) {
                throw new IllegalArgumentException("Not a parameter token: " + text);
            }
            bits = (bits << 6) | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out[pos++] = (byte) (bits >> count);
            }
        }
        return out;
    }
}
