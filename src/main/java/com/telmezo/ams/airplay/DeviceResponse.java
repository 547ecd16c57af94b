package com.telmezo.ams.airplay;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer of an Apple TV to one command: HTTP status code and reason, and the body text.
 * A request that failed before any answer arrived has code -1 and the error as message.
 */
public class DeviceResponse {

    private final int responseCode;
    private final String responseMessage;
    private final String content;

    public DeviceResponse(int responseCode, String responseMessage, String content) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.content = content;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * The body read as text/parameters: one "name: value" per line, e.g. the answer to GET
     * /scrub gives the keys "duration" and "position". Lines without a colon are skipped.
     */
    public Map<String, String> getContentParameterMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (content == null) {
            return map;
        }
        for (String line : content.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            map.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return map;
    }

    @Override
    public String toString() {
        return responseCode + " " + responseMessage;
    }
}
