/*
 * Signals a failure while the device had no network, keeping the original error as its cause and
 * printing it in toString.
 */
package com.valdanor.basiccomponent.cdn;

public class NetDisconnectedException extends Exception {


    //私有子异常自身
    private final Throwable cause;

    public NetDisconnectedException(Throwable cause) {
        super(cause);
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "NetDisconnectedException{" +
                "cause=" + (cause == null ? "null" : cause ) +
                '}';
    }
}
