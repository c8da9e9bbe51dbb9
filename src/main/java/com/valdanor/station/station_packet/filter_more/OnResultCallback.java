/*
 * Callback interface through which a FilterMoreResult is delivered.
 */
package com.valdanor.station.station_packet.filter_more;

public interface OnResultCallback {
    void callback(FilterMoreResult result);
}
