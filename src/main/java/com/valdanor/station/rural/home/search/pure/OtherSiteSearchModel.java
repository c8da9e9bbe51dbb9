/*
 * Searches delivery orders by tracking number, ten per page, for the pure search screen.
 * loadData() builds the page number and offset from paging state inherited from
 * PureSearchPresenter, shows the loading view and posts the query. It then hides the loading view
 * and hands the reply's orders, or an empty list on failure, to onPageLoaded. onPageLoaded passes
 * that list on to the superclass unchanged.
 */
package com.valdanor.station.rural.home.search.pure;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.home.response.DeliveryOrderResponse;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherSiteSearchModel extends PureSearchPresenter {

    /**
     * Sets the inherited listener and starts with an empty results list, which the offset below
     * counts.
     */
    public OtherSiteSearchModel(ResultView listener) {
        this.listener = listener;
        results = new ArrayList<>();
    }

    @Override
    public void loadData(String key, boolean refresh, LoadingView loadingView) {
        JSONObject params = new JSONObject();
        // A refresh always asks for page 1; otherwise it asks for the page after the inherited
        // pageNo, so pageNo 2 requests page 3.
        int requestPage = refresh ? 1 : pageNo + 1;
        try {
            params.put("page_no", requestPage);
            params.put("page_size", 10);
            // Offset is the number of results already held, e.g. 20 after two full pages, and 0 on
            // refresh.
            params.put("offset", refresh ? 0 : NullSafeOps.safeListSize(results));
            params.put("tracking_number", key);
        } catch (JSONException e) {
            Logger.e("OtherSiteModel", e);
        }
        Logger.i("OtherSiteModel","request,content=%s key:%s", key, params.toString());
        ConsumerUtil.acceptIfNonNull(loadingView, LoadingView::showLoading);
        JsonCallback jsonCallback = new JsonCallback<DeliveryOrderResponse>() {
            @Override
            public void onFailure(int errorCode, String message) {
                super.onFailure(errorCode, message);
                ConsumerUtil.acceptIfNonNull(loadingView, LoadingView::hideLoading);
                ToastUtil.showTextCentered(message);
                // A network failure still delivers an empty page for requestPage, with the message
                // shown as a toast.
                onPageLoaded(new ArrayList<>(), refresh, requestPage);
            }

            @Override
            public void onSuccess(int errorCode, DeliveryOrderResponse body) {
                handleResponse(errorCode, (DeliveryOrderResponse) body);
            }

            public void handleResponse(int errorCode, DeliveryOrderResponse body) {
                super.onSuccess(errorCode, body);
                ConsumerUtil.acceptIfNonNull(loadingView, LoadingView::hideLoading);
                // A null body only hides the loading view; onPageLoaded is not called.
                if (body == null) {
                    Logger.e("OtherSiteModel", "request body null.");
                    return;
                }
                if (!body.success) {
                    ToastUtil.showTextCentered(body.errorMsg);
                    onPageLoaded(new ArrayList<>(), refresh, requestPage);
                    return;
                }
                DeliveryOrderResponse.DeliveryOrderResult result = body.result;
                // A missing result or list is treated like an empty page.
                if (result != null && result.deliveryOrders != null) {
                    Logger.e("OtherSiteModel","request suc. size:" + NullSafeOps.safeListSize(result.deliveryOrders));
                    onPageLoaded(result.deliveryOrders, refresh, requestPage);
                } else {
                    Logger.e("OtherSiteModel", "request result null.");
                    onPageLoaded(new ArrayList<>(), refresh, requestPage);
                }
            }
        };
        RequestUtil.postRaw("/logistics/codelivery/delivery/order/search", null, params.toString(), jsonCallback);
    }

    @Override
    public void onPageLoaded(List<DeliveryOrder> newResults, boolean refresh, int pageNo) {
        super.onPageLoaded(newResults, refresh, pageNo);
    }

}
