/*
 * Receives a list of delivery orders to display, together with a boolean load flag.
 */
package com.valdanor.station.rural.home.search.pure;

import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;

import java.util.List;

public interface ResultView{

    void showResults(List<DeliveryOrder> results, boolean load);

}
