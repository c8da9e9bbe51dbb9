/*
 * Asynchronous contract for searching packages and loading filter conditions; ManagementModel
 * implements it and answers only through the supplied callbacks.
 */
package com.valdanor.station.rural.delivery_management;

import com.valdanor.station.rural.foundation.Filter.FilterParams;
import com.valdanor.station.rural.foundation.SiteOrderQuery;

public interface DeliveryManagementService {
    void doSearch(final boolean refresh, final FilterParams params, final SiteOrderQuery siteOrderQuery, final SearchResultCallback callback);

    void fetchFilterData(final FilterDataCallback callback);
}
