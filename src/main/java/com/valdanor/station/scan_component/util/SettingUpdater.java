/*
 * Sends partial station setting updates to the same settings endpoint, one method for the
 * inventory type and one for the temporary mobile number fields. Each builds a JSON map with only
 * the fields it is given and passes the caller's callback straight to the request, so results and
 * errors are handled by the caller.
 */
package com.valdanor.station.scan_component.util;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;

public class SettingUpdater {
    public static void updateInventoryType(int inventoryType, JsonCallback<StationBaseHttpEntity> callback) {
        HashMap<String, Object> map = new HashMap<>();
        // The body carries only inventory_type; no other setting appears in this request.
        NullSafeOps.put(map, "inventory_type", inventoryType);
        RequestUtil.postJsonMap("/api/orion/basic/setting/update", null, map, callback);
    }

    public static void updateTemporaryMobile(String temporaryMobile, Integer temporaryMobileStatus, Integer smsProxySwitch, JsonCallback<StationBaseHttpEntity> callback) {
        // When the dispatch reports intercepted, the method returns without sending any request or
        // calling the callback.
        if(EfixPatchProxy.dispatchStatic(temporaryMobile, temporaryMobileStatus, smsProxySwitch, callback, 2407).intercepted){
            return;
        }
        // 构建请求参数
        HashMap<String, Object> map = new HashMap<>();

        // 设置临时手机号（非空时）
        if (temporaryMobile != null) {
            NullSafeOps.put(map, "temporary_mobile", temporaryMobile);
        }

        // 设置临时手机号状态（非空时）
        if (temporaryMobileStatus != null) {
            NullSafeOps.put(map, "temporary_mobile_status", temporaryMobileStatus);
        }

        // 设置短信代收开关状态（非空时）
        if (smsProxySwitch != null) {
            NullSafeOps.put(map, "sms_proxy_switch", smsProxySwitch);
        }

        // If all three arguments are null, an empty map is still posted.
        RequestUtil.postJsonMap("/api/orion/basic/setting/update", null, map, callback);
    }
}
