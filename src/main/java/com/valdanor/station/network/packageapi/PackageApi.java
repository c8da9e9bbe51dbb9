package com.valdanor.station.network.packageapi;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.account.manager.AccountCenter;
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
        SafeCollections.putInHashMap(paramsMap, "package_id", packageId);
        SafeCollections.putInHashMap(paramsMap, "scene", scene + "");
        // The params are URL-encoded into the query string, and the request has no body.
        RequestUtil.postWithParams("/api/orion/op/package/reverse/v2", null, paramsMap, callback);
    }

    /**
     * @param waybill  运单号
     */
    public static void queryWaybill(String waybill, JsonCallback<BasePackageInfoResponse> callback) {
        HashMap<String, String> paramsMap = new HashMap<>();
        // A null waybill is sent as a literal "null" in the query, and a null-value report is
        // triggered.
        SafeCollections.putInMap(paramsMap, "waybill_code", waybill);
        RequestUtil.postWithParams("/api/orion/op/package/wb", null, paramsMap, callback);
    }

    public static void editPackage(String packageQrcode, String phoneNumber, String receiverName, String scanPackageId,
                                   String comment, String scanMobile, String scanCustomerId,  boolean isredelivery, JsonCallback<StationBaseHttpEntity> callback) {

        HashMap<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(packageQrcode)) {
            SafeCollections.putInMap(params, "wp_name", packageQrcode);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            SafeCollections.putInMap(params, "wp_code", phoneNumber);
        }
        // Unlike the other fields, receiverName and scanCustomerId are added even when empty, so
        // an empty string can be sent to clear the value. Only null omits them.
        if (null != (receiverName)) {
            SafeCollections.putInMap(params, "user_name", receiverName);
        }
        if (!TextUtils.isEmpty(comment)) {
            SafeCollections.putInMap(params, "device", comment);
        }
        if (!TextUtils.isEmpty(scanMobile)) {
            SafeCollections.putInMap(params, "mobile", scanMobile);
        }
        if (null != (scanCustomerId)) {
            SafeCollections.putInMap(params, "remark", scanCustomerId);
        }

        // Sent as "2" when isredelivery is true and "1" otherwise.
        SafeCollections.putInMap(params, "new_package_type", isredelivery ? 2 + "" : 1 + "");

        // 根据网点模式进行不同接口请求
        if (AccountCenter.getInstance().getUser().getSiteMode() == 1) {
            if (!TextUtils.isEmpty(scanPackageId)) {
                SafeCollections.putInMap(params, "package_id", scanPackageId);
            }
            RequestUtil.putJson("/api/orion/op/package/edit", null, params, callback);
        } else {
            if (!TextUtils.isEmpty(scanPackageId)) {
                SafeCollections.putInMap(params, "site_order_sn", scanPackageId);
            }
            RequestUtil.postForm("/logistics/codelivery/package_manage/modify", null, params, callback);
        }
    }
}
