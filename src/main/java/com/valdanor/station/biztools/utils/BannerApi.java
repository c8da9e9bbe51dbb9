/*
 * Sends two backend requests through RequestUtil and passes each parsed reply to the caller's
 * JsonCallback. Subsidy goods are fetched with a form post that carries the scene, and banners
 * with a JSON post of a body the caller builds.
 */
package com.valdanor.station.biztools.utils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.biztools.entity.BannerResponse;
import com.valdanor.station.biztools.entity.PopupConfigResponse;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;
import java.util.Map;

public class BannerApi {

    public static void querySubsidyGoods(String scene, JsonCallback<PopupConfigResponse> jsonCallback) {
        HashMap<String, String> params = new HashMap<>();
        // The scene is sent under the form key scene_type, and the form carries no other
        // parameters.
        NullSafeOps.safeMapPut(params, "scene_type", scene);
        RequestUtil.postForm("/api/orion/mall/goods/query/subsidy/goods", null, params, jsonCallback);
    }

    public static void queryBanners(Map<String, Object> body, JsonCallback<BannerResponse> jsonCallback) {
        RequestUtil.postJsonMap("/api/orion/basic/banner/selector", null, body, jsonCallback);
    }
}
