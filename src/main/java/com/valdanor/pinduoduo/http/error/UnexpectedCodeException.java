package com.valdanor.pinduoduo.http.error;

import java.io.IOException;

/**
 * A response whose HTTP status is not the one the caller can use (e.g. 404 or 503 for a CDN file).
 */
public class UnexpectedCodeException extends IOException {
    private final int responseCode;

    public UnexpectedCodeException(int responseCode, String message) {
        super("unexpected code " + responseCode + (message == null || message.isEmpty() ? "" : ", " + message));
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
