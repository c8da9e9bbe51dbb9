/*
 * Package search page that searches rural delivery orders by tracking number and opens a package's
 * delivery detail through the router. doSearch builds a paged JSON query from the search text and
 * the parent's currentPage and dataList, then posts it. It hands the returned list to the parent's
 * onSearchResult with the same refresh, page and cache flags it was called with. When the server
 * reports failure or the request fails, it passes an empty list instead.
 */
package com.valdanor.station.rural.home.search;

import android.os.Bundle;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.router.Router;
import com.valdanor.station.base_http.StationHttp;
import com.valdanor.station.common.StationCallback;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.PackageItem;
import com.valdanor.station.rural.home.R;
import com.valdanor.station.rural.home.entity.RuralSearchResponse;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RuralSearchPage extends RuralSearchActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.rural_activity_pure_search;
    }

    /**
     * Opens the detail page keyed by the item's siteOrderSn, with delivery_detail always set to
     * true from this page.
     */
    @Override
    protected void openDeliveryDetail(PackageItem entity) {
        Bundle bundle = new Bundle();
        bundle.putString("site_order_sn", entity.siteOrderSn);
        bundle.putBoolean("delivery_detail", true);
        Router.build("rural_packet_detail").with(bundle).go(this);
    }

//包裹搜索
    @Override
    protected void doSearch(String content, boolean isRefresh, boolean fromCache) {
        JSONObject key = new JSONObject();
        // A refresh restarts at page 1 with offset 0; otherwise, e.g. currentPage 2 with 20 loaded
        // items gives page 3 and offset 20. The callbacks capture this page value, so the result
        // is reported against the page that was requested.
        int page = isRefresh ? 1 : (currentPage + 1);
        try {
            key.put("page_no", page);
            key.put("page_size", 10);
            key.put("offset", isRefresh ? 0 : SafeCalls.size(dataList));
            key.put("tracking_number", content);
        } catch (JSONException e) {
            Logger.e("Station.RuralSearchPage", e);
        }
        Logger.i("Station.RuralSearchPage", "doSearch,content=%s key:%s", content, key.toString());

        StationHttp.sendJson("/logistics/codelivery/delivery/order/search", null, key.toString(),
                new StationCallback<RuralSearchResponse>() {
                    @Override
                    public void onSuccess(int i, RuralSearchResponse body) {
                        super.onSuccess(i, body);
                        // A null body, result or list returns without calling onSearchResult at
                        // all.
                        if (body == null) {
                            Logger.e("Station.RuralSearchPage", "searchContent body null.");
                            return;
                        }
                        // A response with success false shows the server's errorMsg and still
                        // reports an empty list for the requested page.
                        if (!body.success) {
                            ToastUtil.showCenterText(body.errorMsg);
                            onSearchResult(new ArrayList(), isRefresh, page, fromCache);
                            return;
                        }
                        RuralSearchResponse.Result result = body.result;
                        if (result == null) {
                            Logger.e("Station.RuralSearchPage", "searchContent result null.");
                            return;
                        }
                        List<PackageItem> list = result.list;
                        if(list == null){
                            return;
                        }
                        Logger.e("Station.RuralSearchPage", "searchContent suc. size:" + SafeCalls.size(list));
                        onSearchResult(list, isRefresh, page, fromCache);
                    }

                    @Override
                    public void onFailure(int i, String reason) {
                        super.onFailure(i, reason);
                        ToastUtil.showCenterText(reason);
                        onSearchResult(new ArrayList(), isRefresh, page,fromCache);
                    }

                });
    }
    @Override
    protected int getSearchType() {
        return 3;
    }

}
