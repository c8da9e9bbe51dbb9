/*
 * Callback for package search results that also extends FilterDataCallback, so one object can
 * receive search pages, the package list and filter data.
 */
package com.valdanor.station.rural.delivery_management;

import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.PackageCardResult;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCardModel;

import java.util.List;

public interface SearchResultCallback extends FilterDataCallback {
    void onSearchResult(PackageCardResult result, boolean refresh, int pageNo);

    void onPackageListLoaded(List<PackageDetailCardModel> packageList);
}
