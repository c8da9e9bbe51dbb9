/*
 * Sends a form POST that asks for a package receiver's complete mobile number by package number,
 * and hands the parsed RuralSensitiveDataResponse to the caller's callback.
 */
package com.valdanor.station.biztools.packetDetail;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;

public class ReceiverMobileApi {

    /**
     * 查询包裹收件人的完整手机号
     * @param siteOrderSn  包裹单号
     * @param callback 网络请求回调对象
     */
    public static void queryReceiverMobile(String siteOrderSn, JsonCallback<RuralSensitiveDataResponse> callback) {
        String url = "/logistics/codelivery/package/complete/receiver/mobile";
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "site_order_sn", siteOrderSn);
        RequestUtil.postForm(url, null, params, callback);
    }
}
