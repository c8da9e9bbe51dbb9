/*
 * Requests the plain-text data of one package with a POST to the reverse v2 endpoint, sending the
 * package id and the scene value as form params.
 */
package com.valdanor.station.multi_packages.reverse;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.packages.SensitiveDataResponse;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;

public class ReverseApi
{
    /**
     * 请求敏感数据
     *
     * @param id       包裹id
     * @param scene    场景值
     * @param callback 网络回调对象
     */
    public static void queryReverse(String id, int scene, JsonCallback<SensitiveDataResponse> callback)
    {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "package_id", id);
        // The scene goes as a decimal string, so scene 6 is sent as "6".
        NullSafeOps.safeHashMapPut(params, "scene", scene + "");
        RequestUtil.postWithParams("/api/orion/op/package/multi/reverse/v2", null, params, callback);
    }
}
