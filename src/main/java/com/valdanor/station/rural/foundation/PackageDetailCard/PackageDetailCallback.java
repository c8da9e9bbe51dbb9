/*
 * Receives events from PackageDetailCardHolder: card taps, selection flips, label button clicks
 * and label set changes. Implementing onSelectChanged is optional.
 */
package com.valdanor.station.rural.foundation.PackageDetailCard;

import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;

import java.util.List;

public interface PackageDetailCallback {


    void onCardClick(DeliveryOrder order);

    default void onSelectChanged(DeliveryOrder order) {
    }

    void onLabelClick(String trackingNumber, int buttonType, String siteOrderIds);

    void onLabelsChanged(List<String> idList);
}
