/*
 * Package entry in the uncounted list, adding a selection flag.
 */
package com.valdanor.station.inventory.entity;

import com.valdanor.station.entity.packages.BasePackageInfo;

public class UncountedPackageItem extends BasePackageInfo {

    /**
     * Starts false.
     */
    public boolean checked = false;
}
