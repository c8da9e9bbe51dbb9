package com.valdanor.station.station_package_common;

import com.valdanor.station.entity.SearchItemEntity;

import java.util.Map;

/**
 * What PackageDetailLoader hands back to the parcel list screen that asked for one parcel again.
 */
public interface PackageSearchCallback {
    /**
     * Too many single-parcel reloads in a row: the screen reloads its whole list instead.
     */
    void onLimitReached();

    /**
     * The parcel as the server has it now; the screen replaces its row.
     */
    void onPackageChanged(SearchItemEntity updated);

    /**
     * Params the screen adds to the request (e.g. its page mode); null when none.
     */
    default Map<String, String> getExtraParams() {
        return null;
    }
}
