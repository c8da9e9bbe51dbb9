/*
 * Builds endpoint URLs from the environment base address plus a path and sends requests through
 * HttpRequestBuilder with the default headers, handing responses to the given JsonCallback. The
 * two SMS helpers pack their arguments into a map and go through postJson, while fetchUserInfo
 * builds its own headers.
 */
package com.valdanor.station.login.network;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.HttpRequestBuilder;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.config.env.EnvConfig;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.login.entity.UserInfoResponse;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginApi {
    public static void sendVerifyCode(String mobile, int type, JsonCallback<JsonObject> callback) {
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "mobile", mobile);
        // The int is boxed and written by JSONObject as a number, not a string.
        NullSafeOps.safeMapPut(params, "type", type);
        postJson("/sixers/api/verifyCode/sendVerifyCode", params, callback);
    }

    public static void sendComplaintSms(String mobile, JsonCallback<StationBaseHttpEntity> callback) {
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "mobile", mobile);
        postJson("/api/orion/ac/station/other/complaint/mobile/add/sms", params, callback);
    }

    public static void postJson(String url, Map<String, Object> params, JsonCallback<?> callback) {
        // Each map entry becomes a top-level field of the JSON body.
        JSONObject jsonParam = new JSONObject(params);
        HttpRequestBuilder.create(buildUrl(url, null))
                .post(jsonParam.toString())
                .headers(RequestUtil.defaultHeaders())
                .build().call(callback);
    }

    public static void postRaw(String url, String jsonData, JsonCallback<?> callback) {
        HttpRequestBuilder.create(buildUrl(url, null))
                .post(jsonData)
                .headers(RequestUtil.defaultHeaders())
                .build().call(callback);
    }

    /**
     * Sends a GET: queryParams go into the URL, and body is only attached as the request tag, not
     * sent.
     */
    public static void postWithHeaders(String url, Object body, Map<String, String> queryParams, JsonCallback<?> callback) {
        HttpRequestBuilder.create(buildUrl(url, queryParams))
                .get()
                .headers(RequestUtil.defaultHeaders())
                .tag(body)
                .build().call(callback);
    }

    /**
     * Appends path to the base URL and, when queryParams has entries, a query string; keys and
     * values are written exactly as given, in map iteration order. Example: "/x" with {a=1, b=2}
     * gives base + "/x?a=1&b=2"; a null or empty map adds no "?".
     */
    public static String buildUrl(String path, Map<String, String> queryParams) {
        StringBuilder url = new StringBuilder();
        url.append(EnvConfig.getBaseUrl());
        url.append(path);
        if (queryParams != null && NullSafeOps.safeMapSize(queryParams) > 0) {
            url.append("?");
            int paramCount = 0;
            int size = NullSafeOps.safeMapSize(queryParams);
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                url.append(key).append("=").append(value);
                paramCount++;
                // Counting entries against the map size puts "&" between pairs but none after the
                // last pair.
                if (paramCount < size) {
                    url.append("&");
                }
            }
        }
        return url.toString();
    }

    public static void fetchUserInfo(JsonCallback<UserInfoResponse> callback, boolean isSilent, String subPassId) {
        // When subPassId is non-empty, it is sent both as the AccessToken header and as a
        // SUB_PASS_ID cookie, on top of the headers built for isSilent.
        Map<String, String> headers = RequestUtil.buildHeaders(isSilent);
        if (!TextUtils.isEmpty(subPassId)) {
            NullSafeOps.safeMapPut(headers, "AccessToken", subPassId);
            NullSafeOps.safeMapPut(headers, "cookie", "SUB_PASS_ID=" + subPassId);
        }
        // A POST with an empty body; all identity travels in the headers.
        HttpRequestBuilder.create(buildUrl("/api/orion/ac/account/info", null))
                .post("")
                .headers(headers)
                .build().call(callback);
    }
}
