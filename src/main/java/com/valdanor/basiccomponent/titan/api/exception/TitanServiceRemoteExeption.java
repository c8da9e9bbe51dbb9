package com.valdanor.basiccomponent.titan.api.exception;

/**
 * The call into the long-link service process failed (a remote exception on the binder).
 */
public class TitanServiceRemoteExeption extends TitanApiException {

    public TitanServiceRemoteExeption(String message, Throwable cause) {
        super(message, cause);
    }
}
