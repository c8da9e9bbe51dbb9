/*
 * Holds courier-selection state shared through one eagerly created instance: the chosen courier, a
 * pickup-enabled flag, and two counters that feed getStatusCode. Callers read and write it
 * directly. SendListComponent reads the flag and the courier, and writes the courier when one is
 * picked.
 */
package com.valdanor.station.send;

import com.valdanor.station.send.appoint.CourierListResponse;

public class CourierSelectionState {
    private static CourierSelectionState instance = new CourierSelectionState();
    private CourierListResponse.CourierInfo courier;
    boolean pickupEnabled;
    int primaryCount = 0;
    int secondaryCount = 0;

    public static CourierSelectionState getInstance() {
        return instance;
    }

    public CourierListResponse.CourierInfo getCourier() {
        return this.courier;
    }

    public void setCourier(CourierListResponse.CourierInfo courier) {
        this.courier = courier;
    }

    public void setPickupEnabled(boolean enabled) {
        this.pickupEnabled = enabled;
    }

    public boolean isPickupEnabled() {
        return this.pickupEnabled;
    }

    public void incrementPrimary() {
        ++this.primaryCount;
    }

    public void resetPrimary() {
        this.primaryCount = 0;
    }

    public int getPrimaryCount() {
        return this.primaryCount;
    }

    public void incrementSecondary() {
        ++this.secondaryCount;
    }

    public void resetSecondary() {
        this.secondaryCount = 0;
    }

    public int getSecondaryCount() {
        return this.secondaryCount;
    }

    /**
     * Secondary wins over primary. Counts of 3 primary and 1 secondary give 1, 3 and 0 give 2, and
     * both zero give 0.
     */
    public int getStatusCode() {
        if (this.secondaryCount > 0) {
            return 1;
        } else {
            return this.primaryCount > 0 ? 2 : 0;
        }
    }
}
