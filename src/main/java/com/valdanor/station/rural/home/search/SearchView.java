/*
 * Callbacks that SearchModel drives during a search: start and end notices, result or float-layer
 * display, and the history and result counts it reads for its tracking event.
 */
package com.valdanor.station.rural.home.search;

import com.valdanor.station.biztools.packetDetail.ReceiverInfo;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;

import java.util.List;

public interface SearchView {

    void onSearchStart();

    void showResults(List<DeliveryOrder> results, boolean load, int searchType, boolean fromHis);

    void showFloatLayer(List<ReceiverInfo> floatLayerList);

    void onSearchEnd();

    int getHistoryCount();

    boolean isHistoryShown();

    int getResultCount();


}
