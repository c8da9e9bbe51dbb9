/*
 * Static request helpers for the inventory screens. Each one fills a string-to-string map of
 * fields, passes it with an endpoint path to RequestUtil, and leaves parsing and delivery of the
 * typed response to the given JsonCallback. No state is kept between calls. Three RequestUtil
 * entry points are used (post, postWithParams and postForm), and each helper calls exactly one of
 * them.
 */
package com.valdanor.station.inventory.api;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.CommonBoolEntity;
import com.valdanor.station.inventory.entity.CheckPackageResponse;
import com.valdanor.station.inventory.entity.ShelfInfoResponse;
import com.valdanor.station.inventory.entity.ShelfUncountedPackagesResponse;
import com.valdanor.station.inventory.entity.UncountedPackageResponse;
import com.valdanor.station.inventory.entity.UncountedResponse;
import com.valdanor.station.inventory.entity.UncountedShelfResponse;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;

public class InventoryApi {
    /**
     * Sends no parameters at all.
     */
    public static void fetchUncounted(JsonCallback<UncountedResponse> callback) {
        RequestUtil.post("/api/orion/op/inventory/non", null, callback);
    }

    public static void fetchUncountedPackages(int pageIndex, int pageSize, String shelfNumber,
                                              JsonCallback<UncountedPackageResponse> callback) {
        // Both page values become decimal strings. shelf_number is added only when non-empty, so
        // null and "" produce the same request.
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "page_index", String.valueOf(pageIndex));
        NullSafeOps.safeMapPut(params, "page_size", pageSize + "");
        if (!TextUtils.isEmpty(shelfNumber)) {
            NullSafeOps.safeMapPut(params, "shelf_number", shelfNumber);
        }
        RequestUtil.postWithParams("/api/orion/op/inventory/package", null, params, callback);
    }

    /**
     * Like fetchUncounted, it sends no fields, but goes through postWithParams with a null map.
     */
    public static void fetchUncountedShelves(JsonCallback<UncountedShelfResponse> callback) {
        RequestUtil.postWithParams("/api/orion/op/inventory/shelf", null, null, callback);
    }

    public static void fetchShelfInfo(String shelfNumber, JsonCallback<ShelfInfoResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "shelf_number", shelfNumber);
        RequestUtil.postWithParams("/api/orion/op/inventory/package/count/shelf", null, params, callback);
    }

    /**
     * need_send_sms is left out only when null; an empty string is still sent.
     */
    public static void confirmShelfCheck(String shelfNumber, String need_send_sms, JsonCallback<CommonBoolEntity> callback) {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params,"shelf_number",shelfNumber);
        if (need_send_sms != null) {
            NullSafeOps.safeMapPut(params, "need_send_sms", need_send_sms);
        }
        RequestUtil.postForm("/api/orion/op/inventory/shelf/check/ok", null, params, callback);
    }

    public static void fetchShelfUncountedPackages(String shelfNumber, JsonCallback<ShelfUncountedPackagesResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "shelf_number", shelfNumber);
        RequestUtil.postWithParams("/api/orion/op/inventory/package/non", null, params, callback);
    }

    /**
     * Sends both shelf and waybill; checkWaybill below returns the same response type from the
     * waybill alone.
     */
    public static void checkPackage(String shelfNumber, String waybillCode, JsonCallback<CheckPackageResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "shelf_number", shelfNumber);
        NullSafeOps.safeMapPut(params, "waybill_code", waybillCode);
        RequestUtil.postForm("/api/orion/op/inventory/package/check", null, params, callback);
    }

    public static void checkWaybill(String waybillCode, JsonCallback<CheckPackageResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "waybill_code", waybillCode);
        RequestUtil.postForm("/api/orion/op/inventory/waybill/check", null, params, callback);
    }
}
