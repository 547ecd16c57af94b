package com.telmezo.ams.util;

import java.util.List;
import java.util.Map;

/**
 * What a gateway request answered: status code, headers and body. It is also returned for error
 * statuses (401, 503...), whose headers (IMS-ERROR-CODE) tell the reason.
 */
public class FlippsHttpResponse {

    private static final byte[] EMPTY = new byte[0];

    private int httpCode = -1;
    private byte[] body = EMPTY;
    private Map<String, List<String>> headers;

    public FlippsHttpResponse() {
    }

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    /**
     * The response body; an empty array when there was none, never null.
     */
    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body == null ? EMPTY : body;
    }

    /**
     * Keeps the response headers, as HttpURLConnection.getHeaderFields() gives them.
     */
    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    /**
     * The last value of the named header (names compare without case), or null.
     */
    public String getHeader(String name) {
        if (headers == null || name == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                List<String> values = entry.getValue();
                if (values != null && !values.isEmpty()) {
                    return values.get(values.size() - 1);
                }
            }
        }
        return null;
    }
}
