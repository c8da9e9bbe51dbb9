package com.valdanor.station.station_package_common;

import com.valdanor.station.entity.BasePackageEntity;

/**
 * What a parcel's label and bottom buttons (PackageLabelHandler) hand back to the screen showing
 * the parcel. A list row (SearchItemAdapter) takes only the first two; the detail screen all four.
 */
public interface PackageActionListener {
    /**
     * An action changed the parcel: 0 refreshes it now, 1 once the screen is back in front.
     */
    void onPositionChanged(int pos);

    /**
     * Handed on from the handler's notifyRefresh (the detail screen prints the parcel's label).
     */
    void onRefresh();

    /**
     * The parcel's fields are all there (fetched if some were missing); the screen goes on with
     * it (the detail screen opens the edit page).
     */
    default void onClose() {
    }

    /**
     * A button whose action the screen carries out itself, by its code.
     */
    default void onPackageSelected(int opCode, BasePackageEntity item) {
    }
}
