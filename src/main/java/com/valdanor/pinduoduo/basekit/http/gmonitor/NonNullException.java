package com.valdanor.pinduoduo.basekit.http.gmonitor;

/**
 * Thrown by GsonParseUtils when a parsed object leaves a field marked {@code @JsonNonNull} null
 * (and the annotation does not ask only to report it).
 */
public class NonNullException extends RuntimeException {

    public NonNullException(String message) {
        super(message);
    }
}
