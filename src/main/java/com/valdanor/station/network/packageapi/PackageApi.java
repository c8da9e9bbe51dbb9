/*
 * Builds parameter maps for package lookups and edits and hands them to RequestUtil. The reverse
 * and waybill lookups send their values as URL-encoded query parameters on a bodyless POST.
 * editPackage fills only the fields it is given, then sends a JSON PUT or a form POST to a
 * different path depending on the user's site type, storing the package identifier under a key
 * that matches that path.
 */
package com.valdanor.station.network.packageapi;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.packages.BasePackageInfoResponse;
import com.valdanor.station.entity.packages.SensitiveDataResponse;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;

public class PackageApi {

    /**
     * 逆向查询
     */
    public static void reverseSensitiveData(String packageId, int scene, JsonCallback<SensitiveDataResponse> callback) {
        HashMap<String, String> paramsMap = new HashMap<>();
        SafeCalls.putInHashMap(paramsMap, "package_id", packageId);
        // The int scene is sent as its decimal string, e.g. 3 becomes "3".
        SafeCalls.putInHashMap(paramsMap, "scene", scene + "");
        RequestUtil.postWithParams("/api/orion/op/package/reverse/v2", null, paramsMap, callback);
    }

    /**
     * @param waybill  运单号
     */
    public static void queryWaybill(String waybill, JsonCallback<BasePackageInfoResponse> callback) {
        HashMap<String, String> paramsMap = new HashMap<>();
        SafeCalls.putInMap(paramsMap, "waybill_code", waybill);
        RequestUtil.postWithParams("/api/orion/op/package/wb", null, paramsMap, callback);
    }

    /**
     * Most text fields are skipped when null or empty, but receiverName and scanCustomerId are
     * only checked for null, so an empty string for either is still sent.
     */
    public static void editPackage(String packageQrcode, String phoneNumber, String receiverName, String scanPackageId,
                                   String comment, String scanMobile, String scanCustomerId,  boolean isredelivery, JsonCallback<StationBaseHttpEntity> callback) {

        HashMap<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(packageQrcode)) {
            SafeCalls.putInMap(params, "wp_name", packageQrcode);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            SafeCalls.putInMap(params, "wp_code", phoneNumber);
        }
        if (null != (receiverName)) {
            SafeCalls.putInMap(params, "user_name", receiverName);
        }
        if (!TextUtils.isEmpty(comment)) {
            SafeCalls.putInMap(params, "device", comment);
        }
        if (!TextUtils.isEmpty(scanMobile)) {
            SafeCalls.putInMap(params, "mobile", scanMobile);
        }
        if (null != (scanCustomerId)) {
            SafeCalls.putInMap(params, "remark", scanCustomerId);
        }

        // Always present: "2" when isredelivery is true, otherwise "1".
        SafeCalls.putInMap(params, "new_package_type", isredelivery ? 2 + "" : 1 + "");

        // 根据网点模式进行不同接口请求
        if (AppSession.getInstance().getUser().getSiteType() == 1) {
            if (!TextUtils.isEmpty(scanPackageId)) {
                SafeCalls.putInMap(params, "package_id", scanPackageId);
            }
            RequestUtil.putJson("/api/orion/op/package/edit", null, params, callback);
        } else {
            if (!TextUtils.isEmpty(scanPackageId)) {
                SafeCalls.putInMap(params, "site_order_sn", scanPackageId);
            }
            RequestUtil.postForm("/logistics/codelivery/package_manage/modify", null, params, callback);
        }
    }
}
