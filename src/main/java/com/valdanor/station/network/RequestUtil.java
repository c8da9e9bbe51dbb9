/*
 * Builds the shared header set for station requests, composes request URLs from the configured
 * base URL, a path and an optional query, and sends POST or PUT calls through HttpRequestBuilder.
 * Each send method gets its headers from buildPostHeaders, which takes defaultHeaders and overlays
 * any per-URL entries from RequestHeaderCache; some methods then overlay caller headers as well.
 * The header set includes a location record encrypted by a native routine and Base64 encoded.
 * Failed parameter encoding and explicit errors are reported through TrackReporter under the same
 * report id.
 */
package com.valdanor.station.network;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.melvetor.android.common.useragent.DeviceInfoUtils;
import com.melvetor.android.common.useragent.UserAgentHelper;
import com.android.efix.PatchProxy;
import com.android.efix.PatchProxyResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.example.wbtest.JNIwhitebox;
import com.valdanor.station.common.HttpRequestBuilder;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.config.env.EnvConfig;
import com.valdanor.station.location.LocationEntity;
import com.valdanor.station.secure.SecureInfoHelper;
import com.valdanor.station.track.TrackReporter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtil {

    /**
     * When non-empty, every later header build adds it as the VerifyAuthToken header until it is
     * cleared.
     */
    public static String verifyAuthToken;

    /**
     * 构建公共请求header
     */
    public static HashMap<String, String> defaultHeaders() {
        return buildHeaders(false);
    }

    /**
     * Passing true leaves out the site-code header; the cookie header reuses the access token as
     * its SUB_PASS_ID value and is skipped when that token is empty.
     */
    public static HashMap<String, String> buildHeaders(boolean isSetSiteCode) {
        HashMap<String, String> headers = new HashMap<>();
        SafeCalls.putInHashMap(headers, "Content-Type", "application/json;charset=UTF-8");
        SafeCalls.putInHashMap(headers, "Referer", "Android");
        SafeCalls.putInHashMap(headers, "p-appname", "DDStore");
        // encryptLocation runs on every header build, so each request carries the location values
        // current at that moment.
        SafeCalls.putInHashMap(headers, "mcmd-enc", encryptLocation());
        // The staging header is added only when EnvConfig.getEnvType() returns 1.
        if (EnvConfig.getEnvType() == 1) {
            SafeCalls.putInHashMap(headers, "X-Canary-Staging", "staging");
        }
        SafeCalls.putInHashMap(headers, "AccessToken", AppSession.getInstance().getUser().getAccessToken());
        SafeCalls.putInHashMap(headers, "User-Agent", UserAgentHelper.getUserAgent());
        String cookieStr = AppSession.getInstance().getUser().getAccessToken();
        if (!TextUtils.isEmpty(cookieStr)) {
            SafeCalls.putInHashMap(headers, "cookie", "SUB_PASS_ID=" + cookieStr);
        }
        SafeCalls.putInHashMap(headers, "ETag", AppSession.getInstance().getPddId());
        PLog.i("RequestUtil", "pddId:" + AppSession.getInstance().getPddId());
        SafeCalls.putInHashMap(headers, "anti-content", SecureInfoHelper.getInstance().getSecureInfo(PddActivityThread.getApplication()));
        if (!TextUtils.isEmpty(verifyAuthToken)) {
            SafeCalls.putInHashMap(headers, "VerifyAuthToken", verifyAuthToken);
        }
        SafeCalls.putInHashMap(headers, "device-name", Build.MODEL);
        if (AbUtils.isIdentifierEnabled()) {
            String sn = DeviceInfoUtils.getDeviceSerial();
            // A null serial is sent as an empty value instead of leaving the header out.
            SafeCalls.putInHashMap(headers, "sn", sn == null ? "" : sn);
        }
        if (!TextUtils.isEmpty(AppSession.getInstance().getUser().getSiteCode()) && !isSetSiteCode) {
            SafeCalls.putInHashMap(headers, "site-code", AppSession.getInstance().getUser().getSiteCode());
        }
        SafeCalls.putInHashMap(headers, "ElderMode", AppSession.getInstance().getUser().isElderMode() ? "1" : "0");
        return headers;
    }

    public static void post(String url, Object traceContext, JsonCallback<?> callback) {
        PatchProxyResult patchResult = PatchProxy.proxyThreeArgs(url, traceContext, callback, 106);
        if (patchResult.handled) return;

        String realUrl = buildUrl(url, null);
        // Headers are looked up with the bare path while the request goes to the base-URL-prefixed
        // address; the body is an empty string.
        HttpRequestBuilder.create(realUrl).post("").headers(buildPostHeaders(url)).tag(traceContext).build().call(callback);
    }

    public static void postWithParams(String url, Object traceContext, Map<String, String> map, JsonCallback<?> callback) {
        PatchProxyResult patchResult = PatchProxy.proxyFourArgs(url, traceContext, map, callback, 110);
        if (patchResult.handled) return;

        // Values are URL-encoded before buildUrl appends them to the query string, because
        // buildUrlWithQuery itself does no encoding.
        map = encodeParams(url, map);
        String realUrl = buildUrl(url, map);
        HttpRequestBuilder.create(realUrl).post("").headers(buildPostHeaders(url)).tag(traceContext).build().call(callback);

    }

    public static void reportError(String eventName, String errorMsg) {
        PatchProxyResult patchResult = PatchProxy.proxyTwoArgs(eventName, errorMsg, 115);
        if (patchResult.handled) return;

        HashMap<String, String> eventMap = new HashMap<>();
        SafeCalls.putInMap(eventMap, "event", eventName);

        HashMap<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(errorMsg)) {
            SafeCalls.putInMap(map, "error_msg", errorMsg);
        }
        // The event name goes in the tags and the message in the extras; an empty message leaves
        // the extras empty.
        CustomReport report = new CustomReport.CustomReportBuilder().setExtras(map).setTags(eventMap).setReportId(90232L).build();
        TrackReporter.getInstance().report(report);
    }

    public static void postWithHeaders(String url, Object traceContext, Map<String, String> map, Map<String, String> headerMap,
                                       JsonCallback<?> callback) {
        PatchProxyResult patchResult = PatchProxy.proxyFiveArgs(url, traceContext, map, headerMap, callback, 119);
        if (patchResult.handled) return;

        String realUrl = buildUrl(url, null);
        //实现对公共头的复写
        HashMap<String, String> postHeaders = buildPostHeaders(url);
        // Caller headers are applied last, so they replace both default and cached values of the
        // same name.
        if (headerMap != null) {
            postHeaders.putAll(headerMap);
        }
        // The map goes to the builder's params rather than into the URL.
        HttpRequestBuilder.create(realUrl).headers(postHeaders).params(map).tag(traceContext).build().call(callback);
    }

    public static void postForm(String url, Object traceContext, Map<String, String> map, JsonCallback<?> callback) {
        PatchProxyResult patchResult = PatchProxy.proxyFourArgs(url, traceContext, map, callback, 124);
        if (patchResult.handled) return;
        String realUrl = buildUrl(url, null);
        HttpRequestBuilder.create(realUrl).headers(buildPostHeaders(url)).params(map).tag(traceContext).build().call(callback);
    }

    /**
     * postbody is sent unchanged as the request body.
     */
    public static void postWithBody(String url, Object traceContext, String postbody, Map<String, String> headerMap, JsonCallback<?> callback) {
        PatchProxyResult patchResult = PatchProxy.proxyFiveArgs(url, traceContext, postbody, headerMap, callback, 126);
        if (patchResult.handled) return;

        String realUrl = buildUrl(url, null);
        HashMap<String, String> postHeaders = buildPostHeaders(url);
        if (headerMap != null) {
            postHeaders.putAll(headerMap);
        }
        HttpRequestBuilder.create(realUrl).headers(postHeaders).body(postbody).tag(traceContext).build().call(callback);
    }

    public static void postRaw(String url, Object traceContext, String payload, JsonCallback<?> callback) {
        PatchProxyResult patchResult = PatchProxy.proxyFourArgs(url, traceContext, payload, callback, 131);
        if (patchResult.handled) return;

        String realUrl = buildUrl(url, null);
        HttpRequestBuilder.create(realUrl).headers(buildPostHeaders(url)).body(payload).tag(traceContext).build().call(callback);
    }

    public static void postRawAbsolute(String url, Object traceContext, String payload, JsonCallback<?> callback) {
        PatchProxyResult patchResult = PatchProxy.proxyFourArgs(url, traceContext, payload, callback, 141);
        if (patchResult.handled) return;

        // The base URL is not prepended here, so url must already be a full address, and the
        // cached-header lookup uses that full address too.
        String realUrl = buildUrlWithQuery(url, false, null);
        HttpRequestBuilder.create(realUrl).headers(buildPostHeaders(url)).body(payload).tag(traceContext).build().call(callback);
    }

    public static void postJsonMap(String url, Object traceContext, Map<String, Object> map, JsonCallback<?> callback) {
        PatchProxyResult patchResult = PatchProxy.proxyFourArgs(url, traceContext, map, callback, 144);
        if (patchResult.handled) return;

        // JSONObject serializes the map, so nested maps and lists become JSON objects and arrays.
        JSONObject json = new JSONObject(map);
        HttpRequestBuilder.create(buildUrl(url, null)).headers(buildPostHeaders(url)).body(json.toString()).tag(traceContext).build().call(callback);
    }

    public static void putJson(String url, Object traceContext, Map<String, String> map, JsonCallback<?> callback) {
        PatchProxyResult patchResult = PatchProxy.proxyFourArgs(url, traceContext, map, callback, 146);
        if (patchResult.handled) return;

        JSONObject json = new JSONObject(map);
        // Unlike the other senders this issues a PUT, with the body typed by
        // QuickCall.jsonMediaType.
        HttpRequestBuilder.create(buildUrl(url, null)).headers(buildPostHeaders(url)).method("PUT", RequestBody.create(QuickCall.jsonMediaType, json.toString())).tag(traceContext).build().call(callback);
    }

    private static HashMap<String, String> buildPostHeaders(String url) {
        PatchProxyResult patchResult = PatchProxy.proxyOneArg(url, 100);
        if (patchResult.handled) return (HashMap) patchResult.result;

        // defaultHeaders returns a new map on each call, so merging into it here and in the
        // callers changes no shared state.
        HashMap<String, String> postHeaders = defaultHeaders();
        Map<String, String> extraHeaders = RequestHeaderCache.getHeadersFor(url);
        if (extraHeaders != null) {
            postHeaders.putAll(extraHeaders);
        }
        return postHeaders;
    }

    private static String encryptLocation() {
        JSONObject json = new JSONObject();
        try {
            json.put("lng", String.valueOf(LocationEntity.longitude));
            json.put("lat", String.valueOf(LocationEntity.latitude));
            // All three values are stored as strings, so the mock flag becomes "true" or "false".
            json.put("mock", String.valueOf(LocationEntity.isFromMockProvider));
            if (AbUtils.isEncHeaderEnabled()) {
                // putOpt skips null values, so a missing time, id or uid leaves its key out.
                json.putOpt("time", TimeStamp.getRealLocalTimeV2());
                json.putOpt("etag", AppSession.getInstance().getPddId());
                json.putOpt("uid", AppSession.getInstance().getUser().getUid());
            }
        } catch (JSONException e) {
            // A JSONException is only logged; the record is encrypted with whatever keys were
            // already added.
            Logger.e("RequestUtil", e);
        }
        byte[] plainBytes = json.toString().getBytes(StandardCharsets.UTF_8);
        int length = plainBytes.length;
        // Rounds the length up to the next multiple of 16, or adds a whole block of 16 when
        // already aligned: 37 bytes becomes 48, and 32 bytes also becomes 48; 16 more bytes are
        // then added to the buffer, giving 64 in both cases.
        if (length % 16 != 0) {
            length = ((length / 16) + 1) * 16;
        } else {
            length += 16;
        }
        byte[] encryptedBytes = new byte[(length + 16)];
        try {
            // The fourth argument is 1 only when EnvConfig.getEnvType() returns 2, else 0; a
            // throwable from the native call is caught so header building continues.
            JNIwhitebox.whitebox_aes_cbc_pkcs5padding_encrypt(plainBytes, plainBytes.length, encryptedBytes, (EnvConfig.getEnvType() == 2 ? 1 : 0), null);
        } catch (Throwable throwable) {
            Logger.i("RequestUtil", "encrypt throwable:" + throwable);
        }
        // Flag 2 is Base64.NO_WRAP, which keeps line breaks out of the header value.
        String encoded = Base64.encodeToString(encryptedBytes, 2);
        PLog.i("RequestUtil", "string:" + encoded);
        return encoded;
    }


    private static String buildUrlWithQuery(String url, boolean needBaseUrl, Map<String, String> query) {
        StringBuilder bu = new StringBuilder();
        if (needBaseUrl) {
            bu.append(EnvConfig.getBaseUrl());
        }
        bu.append(url);
        // A null or empty query adds no "?"; keys and values are appended as given, and iteration
        // order follows the map.
        if (query != null && SafeCalls.size(query) > 0) {
            bu.append("?");
            int size = SafeCalls.size(query);
            int index = 0;
            for (Map.Entry<String, String> entry : query.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                bu.append(k);
                bu.append("=");
                bu.append(v);
                // The separator goes after every entry but the last: with 3 entries, index 0 and 1
                // pass the check against 2, and index 2 does not.
                if (index++ < size - 1) {
                    bu.append("&");
                }
            }
        }
        return bu.toString();
    }

    public static String buildUrl(String url, Map<String, String> query) {
        // Always prefixes EnvConfig.getBaseUrl(), so url is expected to be a path.
        return buildUrlWithQuery(url, true, query);
    }

    /**
     * 编码参数
     */
    private static Map<String, String> encodeParams(String url, Map<String, String> paramsMap) {
        // A null map stays null, so buildUrl then adds no query string.
        if (paramsMap == null) {
            return null;
        }

        Map<String, String> encodeMap = new HashMap<>();
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            try {
                if (entry.getValue() != null) {
                    // URLEncoder uses form encoding, so a space becomes "+" and "&" becomes "%26".
                    SafeCalls.putInMap(encodeMap, entry.getKey(), URLEncoder.encode(entry.getValue(),"utf-8"));
                } else {
                    SafeCalls.putInMap(encodeMap, entry.getKey(), entry.getValue());
                    // A report is sent for each null value, each time carrying the whole map.
                    reportNullParam(url, paramsMap);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // On failure the original unencoded map is returned and no later entries are
                // processed.
                return paramsMap;
            }
        }
        return encodeMap;
    }

    private static void reportNullParam(String url, Map<String, String> paramsMap) {
        HashMap<String, String> eventMap = new HashMap<>();
        SafeCalls.putInMap(eventMap, "event", "get_request_value_null");

        HashMap<String, String> map = new HashMap<>();
        SafeCalls.putInMap(map, "version", AppInfo.versionName);
        SafeCalls.putInMap(map, "internal_no", "" + Foundation.getInstance().getAppTools().getDeviceId());
        // The whole parameter map is stringified into error_msg so the null entries can be seen in
        // the report.
        SafeCalls.putInMap(map, "error_msg", "" + paramsMap);
        SafeCalls.putInMap(map, "url", "" + url);

        CustomReport report = new CustomReport.CustomReportBuilder().setExtras(map).setTags(eventMap).setReportId(90232L).build();
        TrackReporter.getInstance().report(report);
    }
}
