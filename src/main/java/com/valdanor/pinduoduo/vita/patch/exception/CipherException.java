package com.valdanor.pinduoduo.vita.patch.exception;

/**
 * A component's security key could not be turned into its real key by the cipher.
 */
public class CipherException extends Exception {

    public CipherException(String message) {
        super(message);
    }
}
