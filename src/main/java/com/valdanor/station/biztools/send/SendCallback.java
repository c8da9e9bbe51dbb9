/*
 * Confirmation listener for the option dialog; implementing onProtocolConfirmed is optional.
 */
package com.valdanor.station.biztools.send;

public interface SendCallback {
    void onConfirm();

    default void onProtocolConfirmed() {
    }

}
