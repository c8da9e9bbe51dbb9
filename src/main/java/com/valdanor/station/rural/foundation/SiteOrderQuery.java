/*
 * Looks up one site order by keyword through a JSON POST and hands the first returned delivery
 * order to a listener. querySiteOrders checks the keyword, wraps it in a single-element list
 * inside the request map and reports failures as centered toasts. A successful response that
 * contains no orders does nothing.
 */
package com.valdanor.station.rural.foundation;

import android.text.TextUtils;

import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.PackageCardResponse;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteOrderQuery {

    private int offset = 0;

    /**
     * Read once when the class loads, from the configuration key
     * station_base.package_request_offset_limit, with "10" as the default string.
     */
    private static final int requestOffsetLimit = NumberUtils2.parseInt(Configuration.getInstance().getConfiguration("station_base.package_request_offset_limit", "10"), 10);

    public void querySiteOrders(String keyword, PackageDetailListener listener, Map<String, Object> params, String type) {
        // An empty or null keyword shows a centered toast and sends no request.
        if(TextUtils.isEmpty(keyword)) {
            ToastUtil.showTextCentered("参数错误");
            return;
        }
        // A caller's map is used directly, so it gains the site_order_sn_list entry; a null map is
        // replaced by a new one.
        final Map<String, Object> requestParams = params == null ? new HashMap<>() : params;
        List<String> siteOrderList = new ArrayList<>();
        siteOrderList.add(keyword);
        NullSafeOps.safeMapPut(requestParams, "site_order_sn_list", siteOrderList);
        RequestUtil.postJsonMap("/logistics/codelivery/package/page/query_site_orders", null, requestParams, new JsonCallback<PackageCardResponse>() {
            @Override
            public void onFailure(int httpStatus, String errorMessage) {
                super.onFailure(httpStatus, errorMessage);
                // Shows the failure's error message as a centered toast.
                ToastUtil.showTextCentered(errorMessage);
            }

            @Override
            public void onSuccess(int statusCode, PackageCardResponse response) {
                handleResponse(statusCode, (PackageCardResponse) response);
            }

            public void handleResponse(int statusCode, PackageCardResponse entity) {
                super.onSuccess(statusCode, entity);
                // Only a successful response with at least one delivery order reaches the
                // listener, and only its first order does. For example, a response with three
                // orders yields the one at index 0; otherwise nothing happens.
                if (entity != null && entity.success && entity.result != null) {
                    if(entity.result.deliverySiteOrders != null && NullSafeOps.safeListSize(entity.result.deliverySiteOrders) > 0) {
                        DeliveryOrder deliveryOrder = NullSafeOps.safeListGet(entity.result.deliverySiteOrders, 0);
                        if (deliveryOrder != null) {
                            listener.onPackageCard(deliveryOrder);
                        }
                    }
                }
            }
        });
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offsetBase) {
        this.offset = offsetBase;
    }
}
