/*
 * Callbacks a package row uses to load extra data and report selection changes.
 */
package com.valdanor.station.inventory.callback;

import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.station.inventory.entity.UncountedPackageItem;

public interface PackageActionListener {
    void loadSensitiveData(UncountedPackageItem item, int from, Consumer<UncountedPackageItem> callback);
    void onItemSelected(UncountedPackageItem item);

    /**
     * Defaults to true, so implementations that don't override it never block selecting.
     */
    default boolean isSelectable() {
        return true;
    }
}
