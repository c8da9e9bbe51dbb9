/*
 * Unchecked exception the reflection helpers use to wrap lookup and access failures, with a
 * message naming the member and its target.
 */
package com.android.efix.utils;

public class EfixException extends RuntimeException {

    public EfixException(String message) {
        super(message);
    }

    public EfixException(String message, Throwable cause) {
        super(message, cause);
    }

    public EfixException(Throwable cause) {
        super(cause);
    }
}
