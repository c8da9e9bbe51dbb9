/*
 * Runs a package search by posting the caller's JSON params and routing the reply to a SearchView,
 * while recording a tracking event for most replies. search() first tells the view the search
 * started, then posts. The anonymous callback ends the search on the view and shows either a float
 * layer or a result list. It also fills the tracker with the query content, search type, history
 * state and outcome before submitting it. The tracker and the key-to-type map are fields, so every
 * search through one SearchModel writes into the same tracker.
 */
package com.valdanor.station.rural.home.search;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.biztools.utils.TrackingEvent;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.PackageCardResponse;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.PackageCardResult;
import com.valdanor.station.rural.foundation.SiteOrderQuery;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchModel implements SearchRequest {

    private final TrackingEvent tracker = new TrackingEvent(92282);

    /**
     * Maps each searchable param key to the search_type code reported with the event; HashMap
     * gives no defined iteration order.
     */
    private final Map<String, String> searchKeys = new HashMap<>();

    public SearchModel() {
        tracker.addPending("scene", "xn_package_search");

        NullSafeOps.safeMapPut(searchKeys, "receiver_mobile", "1");
        NullSafeOps.safeMapPut(searchKeys, "pick_code", "2");
        NullSafeOps.safeMapPut(searchKeys, "tracking_number", "3");
        NullSafeOps.safeMapPut(searchKeys, "receiver_name", "5");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void search(boolean isLoadMore, JSONObject params, SiteOrderQuery siteOrderQuery, SearchView view, int searchType, boolean fromHis) {
        view.onSearchStart();
        // Read before the request is sent, so the event records whether history was visible when
        // the search began, not when the reply arrived.
        boolean historyShown = view.isHistoryShown();
        JsonCallback jsonCallback = new JsonCallback<PackageCardResponse>() {
            @Override
            public void onFailure(int errorCode, String message) {
                super.onFailure(errorCode, message);
                fillSearchParams();
                view.onSearchEnd();
                ToastUtil.showTextCentered(message);
                // The empty list is passed to the view first, so the result count submitted just
                // after reflects the view after that update.
                view.showResults(new ArrayList<>(), isLoadMore, searchType, fromHis);
                tracker.addString("success", "false")
                        .addString("err_code", errorCode + "")
                        .addString("err_msg", message)
                        .addLong("search_result_count", view.getResultCount())
                        .submit();
            }

            private void fillSearchParams() {
                // Reports only the first key found in params; if params holds several mapped keys,
                // which one is reported depends on the map's iteration order.
                for (String key : searchKeys.keySet()) {
                    if (params.has(key)) {
                        tracker.addString("content", params.optString(key));
                        tracker.addString("search_type", (String) NullSafeOps.safeMapGet(searchKeys, key));
                        break;
                    }
                }
                if (historyShown) {
                    tracker.addString("display_history_view", "true")
                            .addLong("history_search_count", view.getHistoryCount());
                } else {
                    tracker.addString("display_history_view", "false");
                }
                tracker.addString("is_load_more", isLoadMore + "");
            }

            @Override
            public void onSuccess(int errorCode, PackageCardResponse body) {
                handleResponse(errorCode, (PackageCardResponse) body);
            }

            public void handleResponse(int errorCode, PackageCardResponse body) {
                super.onSuccess(errorCode, body);
                view.onSearchEnd();
                fillSearchParams();
                // A null body ends the search on the view but shows no results and submits no
                // event.
                if (body == null) {
                    Logger.e("SearchActivityModel", "searchContent body null.");
                    return;
                }
                // A reply flagged unsuccessful is handled like a network failure: a toast, an
                // empty result list, and a failure event carrying the server's code and message.
                if (!body.success) {
                    tracker.addString("success", "false")
                            .addString("err_code", body.errorCode + "")
                            .addString("err_msg", body.errorMsg);
                    ToastUtil.showTextCentered(body.errorMsg);
                    view.showResults(new ArrayList<>(), isLoadMore, searchType, fromHis);
                    tracker.addLong("search_result_count", view.getResultCount())
                            .submit();
                    return;
                }
                tracker.addString("success", "true");
                PackageCardResult result = body.result;
                if (result == null) {
                    Logger.e("SearchActivityModel", "searchContent result null.");
                    return;
                }
                if (isLoadMore) {
                    siteOrderQuery.setOffset(0);
                }

                // A non-empty float layer takes precedence; the order list is then ignored and no
                // result count is recorded.
                if (result.floatLayerList != null && NullSafeOps.safeListSize(result.floatLayerList) > 0) {
                    Logger.i("SearchActivityModel", "show floatLayerList");
                    view.showFloatLayer(result.floatLayerList);
                    tracker.addString("agg_display", "true");
                } else {
                    List<DeliveryOrder> deliverySiteOrders = result.deliverySiteOrders;
                    // With no float layer and a null order list, the method returns before
                    // submitting the event.
                    if (deliverySiteOrders == null) {
                        return;
                    }
                    Logger.i("SearchActivityModel", "searchContent suc. size:" + NullSafeOps.safeListSize(deliverySiteOrders));
                    view.showResults(deliverySiteOrders, isLoadMore, searchType, fromHis);
                    tracker.addString("agg_display", "false")
                            .addString("is_empty", deliverySiteOrders.isEmpty() + "")
                            .addLong("search_result_count", view.getResultCount());
                }
                tracker.submit();
            }
        };
        // The params object is serialized here and sent as the raw request body.
        RequestUtil.postRaw("/logistics/codelivery/package/search", null, params.toString(), jsonCallback);
    }
}
