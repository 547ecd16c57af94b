package com.telmezo.ams.airplay.command;

import com.telmezo.ams.util.StringUtil;

import com.telmezo.ams.airplay.AppleTV;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One AirPlay request to an Apple TV. getCommandString gives the whole HTTP request text
 * (request line, headers and any text body); getBuffer may give binary body bytes that are sent
 * right after that text.
 */
public abstract class DeviceCommand {

    public static final String USER_AGENT = "MediaControl/1.0";

    /**
     * HTTP method of the request; subclasses change it in their constructor.
     */
    protected String requestType = "POST";

    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    /**
     * Adds a query parameter; parameters keep the order in which they were added.
     */
    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * Adds a number parameter written with six decimals, e.g. 12 gives "12.000000".
     */
    public void addParameter(String name, double value) {
        addParameter(name, formatNumber(value));
    }

    public abstract String getCommandString(AppleTV device);

    /**
     * Body bytes sent after the command string, or null when the command string holds the whole
     * request.
     */
    public InputStream getBuffer() throws IOException {
        return null;
    }

    /**
     * Builds "METHOD /path?params HTTP/1.1" with Host, Content-Length and User-Agent headers,
     * followed by the body. A non-empty body is sent as text/parameters.
     */
    protected String constructCommand(AppleTV device, String path, String body) {
        StringBuilder command = new StringBuilder();
        command.append(requestType).append(" /").append(path);
        boolean first = true;
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            command.append(first ? '?' : '&');
            command.append(StringUtil.urlEncode(parameter.getKey())).append('=').append(StringUtil.urlEncode(parameter.getValue()));
            first = false;
        }
        command.append(" HTTP/1.1\r\n");
        command.append("Host: ").append(device.getIPAddress()).append(':').append(device.getPort()).append("\r\n");

        int length = 0;
        if (body != null) {
            try {
                length = body.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                length = body.length();
            }
        }
        command.append("Content-Length: ").append(length).append("\r\n");
        if (length > 0) {
            command.append("Content-Type: text/parameters\r\n");
        }
        command.append("User-Agent: ").append(USER_AGENT).append("\r\n");
        command.append("\r\n");
        if (body != null) {
            command.append(body);
        }
        return command.toString();
    }

    protected static String formatNumber(double value) {
        // Locale.US keeps the decimal point a dot whatever the phone's language.
        return String.format(Locale.US, "%f", value);
    }
}
