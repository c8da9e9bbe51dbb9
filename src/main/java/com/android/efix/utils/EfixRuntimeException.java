package com.android.efix.utils;

/**
 * @Description 热修自定义异常。
 */
public class EfixRuntimeException extends RuntimeException {

    /**
     * The Constructor EfixRuntimeException.
     *
     * @param message the message
     */
    public EfixRuntimeException(String message) {
        // The message is kept as given; the cause stays null.
        super(message);
    }

    /**
     * Instantiates a new efix runtime exception.
     *
     * @param message the message
     * @param cause   the cause
     */
    public EfixRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new efix runtime exception.
     *
     * @param cause the cause
     */
    public EfixRuntimeException(Throwable cause) {
        // With only a cause, the message becomes the cause's toString(), or null when the cause is
        // null.
        super(cause);
    }
}
