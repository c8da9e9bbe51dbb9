/*
 * Posts a reverse lookup of a package's sensitive data, keyed by package id and scene. The
 * caller's callback handles the whole response, since this method neither reads nor checks it.
 */
package com.valdanor.station.send_home;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;

public class SendHomeApi {
    /**
     * 反查包裹敏感数据
     */
    public static void requestReverse(final String packageId, final String scene, final JsonCallback<SendHomeSensitiveDataResponse> callback) {
        HashMap<String, String> args = new HashMap<>();
        NullSafeOps.safeHashMapPut(args, "package_id", packageId);
        NullSafeOps.safeHashMapPut(args, "scene", scene);
        RequestUtil.postWithParams("/api/orion/op/package/reverse/v2", null, args, callback);
    }
}
