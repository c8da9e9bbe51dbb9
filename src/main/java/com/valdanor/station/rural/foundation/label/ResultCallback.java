/*
 * Callback for package actions. Implementers must supply onSelected and onResult, while
 * shouldIntercept defaults to false and onItemDetail to doing nothing.
 */
package com.valdanor.station.rural.foundation.label;

import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;

import java.util.List;

public interface ResultCallback {
    void onSelected(List<String> traceIdList);

    default boolean shouldIntercept() {
        return false;
    }

    default void onItemDetail(DeliveryOrder order) {
    }

    void onResult(int code, String... traceIdList);
}
