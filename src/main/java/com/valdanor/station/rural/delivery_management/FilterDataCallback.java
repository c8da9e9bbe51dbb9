/*
 * Receives loaded filter conditions; getFilterParams lets a caller supply request parameters, and
 * its default null makes fetchFilterData send an empty map.
 */
package com.valdanor.station.rural.delivery_management;

import com.valdanor.station.rural.foundation.Filter.RuralFilterEntity;

import java.util.HashMap;

public interface FilterDataCallback {
    void onFilterDataLoaded(RuralFilterEntity.FilterDictResult filterDictResult, boolean success);

    default HashMap<String, String> getFilterParams() {
        return null;
    }
}
