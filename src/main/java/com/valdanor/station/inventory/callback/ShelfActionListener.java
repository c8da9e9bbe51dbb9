/*
 * Receives shelf-row button taps, keyed by shelf number.
 */
package com.valdanor.station.inventory.callback;

public interface ShelfActionListener {
    void onShelfAction(String shelfNumber);

    void onShelfDetail(String shelfNumber);
}
