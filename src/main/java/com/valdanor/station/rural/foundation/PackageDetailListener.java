/*
 * Callback that receives the delivery order found by a site order query.
 */
package com.valdanor.station.rural.foundation;

import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;

public interface PackageDetailListener {
    void onPackageCard(DeliveryOrder result);
}
