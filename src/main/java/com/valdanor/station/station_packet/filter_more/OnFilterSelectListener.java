/*
 * Receives a filter group's key and its chosen value or JSON-encoded selection.
 */
package com.valdanor.station.station_packet.filter_more;

public interface OnFilterSelectListener {
    void onSelect(String key, String valueJson);
}
