/*
 * Callback reporting that the item with the given id became enabled or disabled.
 */
package com.valdanor.station.biztools;

public interface StateCallback {
    void onStateChanged(String id, boolean isEnable);
}
