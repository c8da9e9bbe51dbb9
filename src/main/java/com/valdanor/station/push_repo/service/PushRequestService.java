/*
 * Wraps the station's HTTP endpoints for inbound and pick-up work: communicated counts, the ship
 * list, creating communicated and cabinet-in records, customer lookup by mobile, pick-up, and the
 * cabinet-in prepare step. Each method builds its parameters and passes them, with the caller's
 * JsonCallback, to RequestUtil. Results and errors therefore reach the caller only through that
 * callback. Four methods send string-valued maps, two send no parameters, and prepareCabinetIn
 * builds a mixed-type map that it posts as JSON.
 */
package com.valdanor.station.push_repo.service;

import android.text.TextUtils;

import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.WpListResponse;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.push_repo.entity.CustomerResponse;
import com.valdanor.station.push_repo.entity.NeedCommunicateCountEntity;
import com.valdanor.station.push_repo.entity.PickUpNumEntity;
import com.valdanor.station.push_repo.entity.PrepareResponse;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class PushRequestService {
    public static void queryCommunicatedCount(com.valdanor.station.common.JsonCallback<NeedCommunicateCountEntity> callback) {
        // Sends no parameters; the callback receives the parsed count entity.
        RequestUtil.post("/api/orion/op/communicated/count", null, callback);
    }

    public static void queryShipList(com.valdanor.station.common.JsonCallback<WpListResponse> callback) {
        RequestUtil.post("/api/orion/basic/ship", null, callback);
    }

    /**
     * 创建入库记录
     */
    public static void createCommunicatedNew(Map<String, String> json, JsonCallback<ScanInResultResponse> callback) {
        // The caller builds the whole parameter map, and this method adds no fields of its own.
        RequestUtil.postWithParams("/api/orion/op/communicated/create/new", null, json, callback);
    }

    /**
     * 入库上传货架
     */
    public static void createCabinetInNew(Map<String, String> json, JsonCallback<ScanInResultResponse> callback) {
        // Like createCommunicatedNew, the map comes fully from the caller and goes to the
        // cabinet-in endpoint.
        RequestUtil.postWithParams("/api/orion/op/cabinet/in/new", null, json, callback);
    }

    /**
     * 按手机号查询客户
     */
    public static void queryCustomerByMobile(Map<String, String> json, JsonCallback<CustomerResponse> callback) {
        // The caller supplies the lookup fields, including the mobile number, in the map.
        RequestUtil.postWithParams("/api/orion/op/customer/mobile", null, json, callback);
    }

    /**
     * Each of the four arguments goes under its own snake_case key. Deciding whether the full
     * mobile or only its last four digits are filled is left to the caller.
     */
    public static void pickUp(String shelfNumber, String waybillCode, String mobile, String mobileLastFour, JsonCallback<PickUpNumEntity> callback) {
        Map<String, String> json = new HashMap<>();
        SafeCalls.put(json, "shelf_number", shelfNumber);
        SafeCalls.put(json, "waybill_code", waybillCode);
        SafeCalls.put(json, "mobile", mobile);
        SafeCalls.put(json, "mobile_last_four", mobileLastFour);

        RequestUtil.postWithParams("/api/orion/op/pickup/v2", null, json, callback);
    }


    /**
     * 入库准备
     *
     * @param cabinetMap     货柜
     * @param shelfNumber    货架号
     * @param waybillCode    运单号
     * @param result         算法返回的结果
     * @param usePreQuery    是否预查询
     * @param isManual       是否手动录入
     * @param prepareInSource 入库来源
     * @param callback       回调
     */
    public static void prepareCabinetIn(Map<String, Object> cabinetMap, String shelfNumber, String waybillCode, OcrResult result, boolean usePreQuery, final int isManual, final int prepareInSource, JsonCallback<PrepareResponse> callback) {
        PLog.i("Push.RequestService", "request code:" + waybillCode);
        Map<String, Object> map = new HashMap<>();
        // ocrTexts must parse as a JSON array. If it does not, the error is logged and the request
        // is still sent, only without items.
        if (result != null && !TextUtils.isEmpty(result.ocrTexts)) {
            try {
                PLog.i("Push.RequestService", "result.ocrTexts = " + result.ocrTexts);
                // A JSONArray object, not the raw string, is stored under items.
                map.put("items", new JSONArray(result.ocrTexts));
            } catch (Exception e) {
                e.printStackTrace();
                PLog.e("Push.RequestService", SafeCalls.getMessage(e));
            }
        }
        // extra_param is added whenever a result exists, even if its ocrTexts was empty.
        if (result != null) {
            SafeCalls.put(map,"extra_param", result.extraParam);
        }
        SafeCalls.put(map, "waybill_code", waybillCode);
        SafeCalls.put(map, "shelf_number", shelfNumber);
        // isManual and prepareInSource are sent as integers, under manual and prepare_in_source.
        SafeCalls.put(map, "manual", isManual);
        SafeCalls.put(map, "prepare_in_source", prepareInSource);
        // use_pre_query is sent only on PDA devices; on other devices the usePreQuery argument has
        // no effect.
        if (AppInfo.isPda()) {
            SafeCalls.put(map, "use_pre_query", usePreQuery);
        }
        // cabinetMap is merged last, so a key it shares with the fields above, such as
        // shelf_number, replaces that value. cabinetMap must not be null, because putAll would
        // throw a NullPointerException.
        map.putAll(cabinetMap);
        // The full merged map is logged as JSON before sending.
        PLog.i("Push.RequestService", "json=%s", JsonUtil.toJson(map));

        RequestUtil.postJsonMap("/api/orion/op/cabinet/in/prepare", null, map, callback);
    }
}
