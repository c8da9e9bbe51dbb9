/*
 * Thin wrapper that owns a ManagementModel and routes both package searches and filter loads to it
 * with the one SearchResultCallback given at construction.
 */
package com.valdanor.station.rural.delivery_management;

import com.valdanor.station.rural.foundation.Filter.FilterParams;
import com.valdanor.station.rural.foundation.SiteOrderQuery;

public class PackageSearchController {

    public PackageSearchController(SearchResultCallback callback) {
        this.callback = callback;
        this.model = new ManagementModel();
    }

    public void searchPackages(boolean refresh, FilterParams params, SiteOrderQuery siteParams) {
        this.model.doSearch(refresh, params, siteParams, callback);
    }

    public void loadFilterData() {
        // Works because SearchResultCallback extends FilterDataCallback.
        this.model.fetchFilterData(callback);
    }

    private SearchResultCallback callback;
    DeliveryManagementService model;
}
