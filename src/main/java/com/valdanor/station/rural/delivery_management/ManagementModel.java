/*
 * Issues the two network requests behind the package-list screens: a paged package search posted
 * as JSON and a filter-condition fetch posted as a form. Each response is unpacked in an anonymous
 * JsonCallback and handed to the caller's SearchResultCallback or FilterDataCallback. The filter
 * fetch also refreshes the shared RuralBaseUtils.constantDicts list. run() triggers that fetch
 * with no callback, so it only refreshes the shared list. The model has no instance state of its
 * own.
 */
package com.valdanor.station.rural.delivery_management;

import com.valdanor.core.log.Logger;
import com.valdanor.router.ModuleService;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.Filter.FilterParams;
import com.valdanor.station.rural.foundation.Filter.RuralFilterEntity;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.PackageCardResponse;
import com.valdanor.station.rural.foundation.SiteOrderQuery;
import com.valdanor.station.rural.foundation.Utils.RuralBaseUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ManagementModel implements ModuleService, DeliveryManagementService, Runnable {
    private static final String TAG = "ManagementModel";

    // 搜索包裹
    @Override
    public void doSearch(final boolean refresh, final FilterParams params, final SiteOrderQuery siteOrderQuery, final SearchResultCallback callback) {
        // The request body is params.toParams(); refresh, siteOrderQuery and callback are captured
        // by the anonymous callback and read only when the response arrives.
        RequestUtil.postJsonMap("/logistics/codelivery/package/page/query", null, params.toParams(), new JsonCallback<PackageCardResponse>() {
            @Override
            public void onSuccess(int i, PackageCardResponse searchListEntity) {
                super.onSuccess(i, searchListEntity);
                Logger.i(TAG, "doSearch onResponse");
                super.onSuccess(i, searchListEntity);
                // When the entity or its result is null the method returns before the callback, so
                // the caller receives neither onSearchResult nor onPackageListLoaded on these
                // paths.
                if (searchListEntity == null) {
                    Logger.i(TAG, "searchListEntity == null");
                    return;
                }
                if (searchListEntity.result == null) {
                    Logger.i(TAG, "result == null");
                    ToastUtil.showToast(searchListEntity.errorMsg);
                    return;
                }
                // The shared query offset is reset to 0 only after a usable result arrives, so a
                // refresh that fails or returns no result leaves the old offset in place.
                if (refresh) {
                    siteOrderQuery.setOffset(0);
                }
                if (callback != null) {
                    // The page number is read back from the request params: "3" gives 3, while a
                    // value that fails to parse, including null, leaves 0.
                    int pageNo = 0;
                    try {
                        pageNo = Integer.parseInt(params.get("page_no"));
                    } catch (NumberFormatException ignored) {
                    }
                    callback.onSearchResult(searchListEntity.result, refresh, pageNo);
                    callback.onPackageListLoaded(searchListEntity.result.batchOperate);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                if (callback != null) {
                    int pageNo = 0;
                    try {
                        pageNo = Integer.parseInt(params.get("page_no"));
                    } catch (NumberFormatException ignored) {
                    }
                    // Failure still calls back, with a null result and an empty list, using the
                    // same page-number parsing as success.
                    callback.onSearchResult(null, refresh, pageNo);
                    callback.onPackageListLoaded(new ArrayList<>());
                }
            }
        });
    }

    // 拉取筛选条件
    @Override
    public void fetchFilterData(final FilterDataCallback callback) {
        // Parameters come from the callback when there is one; a null callback or a null from
        // getFilterParams sends an empty map.
        HashMap<String, String> map = null;
        if (callback != null) {
            map = callback.getFilterParams();
        }
        RequestUtil.postForm("/logistics/codelivery/common/constant/condition/list", null,
                map == null ? new HashMap<>() : map, new JsonCallback<RuralFilterEntity>() {
                    @Override
                    public void onSuccess(int i, RuralFilterEntity filterEntity) {
                        super.onSuccess(i, filterEntity);
                        Logger.i(TAG, "fetchFilterData onResponse code == " + i);
                        // A missing entity or result still reports the success flag as true with a
                        // null dict; only onFailure passes false.
                        if (filterEntity == null || filterEntity.result == null) {
                            if (callback != null) {
                                callback.onFilterDataLoaded(null, true);
                            }
                            Logger.i(TAG, "fetch filter data error " + i);
                            return;
                        }
                        if (callback != null) {
                            callback.onFilterDataLoaded(filterEntity.result, true);
                        }
                        Logger.i(TAG, "fetch filter data success " + i);

                        // The shared RuralBaseUtils.constantDicts is replaced only when the
                        // response carries a list, so a null list keeps the old conditions.
                        if (filterEntity.result.constantDicts != null) {
                            RuralBaseUtils.constantDicts.clear();
                            RuralBaseUtils.constantDicts.addAll(filterEntity.result.constantDicts);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        super.onFailure(code, msg);
                        if (callback != null) {
                            callback.onFilterDataLoaded(null, false);
                        }
                        ToastUtil.showToast(msg);
                    }
                });
    }

    @Override
    public void run() {
        // Fetches with no callback, so the shared constantDicts is the only thing updated on
        // success, and a failure still shows the toast.
        fetchFilterData(null);
    }
}
