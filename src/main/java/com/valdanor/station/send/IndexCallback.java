/*
 * Callback that reports a single integer position to its implementer.
 */
package com.valdanor.station.send;

public interface IndexCallback {
    void onIndex(int pos);
}
