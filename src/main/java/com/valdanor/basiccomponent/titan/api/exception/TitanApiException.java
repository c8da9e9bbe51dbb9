package com.valdanor.basiccomponent.titan.api.exception;

/**
 * A long-link api call that could not be started; NetErrorCode maps each subclass to its code.
 */
public class TitanApiException extends Exception {

    public TitanApiException(String message) {
        super(message);
    }

    public TitanApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
