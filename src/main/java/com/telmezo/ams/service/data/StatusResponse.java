package com.telmezo.ams.service.data;

/**
 * Result of a purchase step: a code (0 = OK, -1 = application error from the server, else a
 * billing result code) and its message.
 */
public class StatusResponse {

    private int statusCode;
    private String message;

    public StatusResponse(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
