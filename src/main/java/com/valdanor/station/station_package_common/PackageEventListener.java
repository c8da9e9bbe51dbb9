package com.valdanor.station.station_package_common;

import com.valdanor.station.entity.SearchItemEntity;

/**
 * What a parcel row of the search / parcel lists (SearchItemAdapter) hands back to its screen.
 */
public interface PackageEventListener {
    /**
     * The row's check box was ticked or unticked.
     */
    void onItemSelected(SearchItemEntity item);

    /**
     * The row's action button was pressed; position is the row's adapter position.
     */
    void onItemAction(SearchItemEntity item, int position);

    /**
     * A row's action asks the screen to refresh that parcel (by its package id).
     */
    void onMessage(String packageId);

    /**
     * A row's action changed the parcel's state (by its package id); screens that don't track it
     * ignore it.
     */
    default void onStatus(String packageId, int status) {
    }

    /**
     * Asked while a row is bound; only the search screen answers it.
     */
    default boolean shouldIntercept() {
        return false;
    }
}
