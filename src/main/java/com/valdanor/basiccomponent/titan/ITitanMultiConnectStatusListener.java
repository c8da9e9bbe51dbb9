/*
 * Callback for multi-connect status changes, carrying a status code and result string.
 */
package com.valdanor.basiccomponent.titan;

public interface ITitanMultiConnectStatusListener {
    void onMultiConnectStatusChange(int status, String result);
}
