/*
 * Sends the multi-package lookup as a single POST to the multi endpoint, with an optional query
 * code under the key content, and passes the parsed MultiPackagesResponse to the caller's
 * callback.
 */
package com.valdanor.station.multi_packages.query;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.multi_packages.entity.MultiPackagesResponse;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;

public class QueryApi {
    /**
     * 请求多包数据
     *
     * @param code     查询码
     * @param callback 网络回调对象
     */
    public static void queryMulti(String code, JsonCallback<MultiPackagesResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        // A null or empty code still sends the request, just with no params.
        if (!TextUtils.isEmpty(code)) {
            NullSafeOps.safeHashMapPut(params, "content", code);
        }
        RequestUtil.postWithParams("/api/orion/op/package/multi", null, params, callback);
    }

}
