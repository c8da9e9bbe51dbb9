/*
 * Builds the two config-download requests, a whole-package AB request and an experiment request,
 * as QuickCall objects ready to send. Each path picks an HTTPS host and fills a ServiceProvider
 * request builder with version, digest, arch and channel fields. It then appends device fields
 * gathered by RomInfoUtils. The experiment path also appends provider-supplied extra fields and
 * copies non-null provider cache entries into HTTP headers. Whether the stored digest is sent
 * depends on flags kept in ConfigInitializer and on whether the matching local store has a data
 * file, so the server gets an empty digest whenever local data is not usable.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegate;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ServiceProvider;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;

public class AbTestRequestBuilder {


    /**
     * 创建ab整包请求
     */
    public static QuickCall createAbRequest(String businessId, Supplier<String> gatewayNumber, long abVer, ConfigDelegate.Component component) {
        // The switch flag is written before anything is built, so it is set even if building the
        // request later throws.
        ConfigInitializer.getInstance().putBoolean("has_open_switch", true);
        QuickCall quickCall = null;
        // The supplier is read once per call, so each new request picks up the gateway number
        // current at that moment.
        String app_number = gatewayNumber.get();
        quickCall = buildAbRequest("/api/app/v2/abtest", businessId, app_number, abVer, component);
        return  quickCall;
    }

    /**
     * Passes every argument through unchanged to buildExpRequest.
     */
    public static QuickCall createExpRequest(Supplier<String> appKeySupplier, List<String> forceUpdateKeys, long expVer, boolean isForegroundUpdate, long currentCfgVer, ConfigDelegate.Component component) {
        return buildExpRequest(appKeySupplier, forceUpdateKeys, expVer, isForegroundUpdate, currentCfgVer, component);
    }

    public static QuickCall buildExpRequest(Supplier<String> appKeySupplier, List<String> forceUpdateKeys, long expVer, boolean isForegroundUpdate, long currentCfgVer, ConfigDelegate.Component component) {
        final ServiceProvider service = Foundation.getInstance().getServices();
        String host;
        boolean isProd = Foundation.getInstance().getEnvironment().isProd();
        // Host choice runs in three steps: a non-empty value from the provider's value provider
        // wins, otherwise the environment-specific name, otherwise a fixed fallback for prod or
        // test. For example, with isProd true, an empty provider value and an empty name, the host
        // becomes config-prod.example.
        host = RemoteConfig.getNameForEnv(isProd);
        String host1 = RemoteConfig.getProvider().getValueProvider().getValueFor(isProd);
        if (!TextUtils.isEmpty(host1)) {
            host = host1;
        }else if (TextUtils.isEmpty(host)) {
            host = isProd ? "config-prod.example" : "config-test.example";
        }
        // Only the path is set on the URL; the query stays empty and every field travels in the
        // request body.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .encodedPath("/api/app/v2/experiment");
        ServiceProvider.RequestBuilder requestBuilder = service.getRequestBuilder()
                .addParam("app_key", appKeySupplier.get())
                .addParam("version", Foundation.getInstance().getAppTools().getVersionName())
                .addParam("exp_ver", expVer)
                .addParam("support_encrypt", true)
                .addParam("apk_arch", RemoteConfig.getProvider().getSessionId())
                .addParam("runtime_arch", RemoteConfig.getProvider().getSessionId())
                .addParam("channel", RemoteConfig.getProvider().getHeader().channel);
        // cfg_ver is left out for foreground updates and when the current version is 0, so only
        // background refreshes with a known version send it.
        if (!isForegroundUpdate && currentCfgVer != 0) {
            requestBuilder.addParam("cfg_ver", currentCfgVer);
        }

        // 需要全量更新或本地数据无效时不带digest
        String digest = "";
        // Either the update flag being set or the experiment store lacking its data file yields
        // the empty digest; the digest key itself is sent in both branches.
        boolean digestIsNull = ConfigInitializer.getInstance().getBoolean("ab_exp_update_flag", false) || !component.getAbExpStore().hasDataFile();
        if (digestIsNull) {
            requestBuilder.addParam("digest", digest);
        } else {
            digest = ConfigInitializer.getInstance().getString("exp_ab_digest", "");
            requestBuilder.addParam("digest", digest);
        }
        Logger.i("PinRC.HttpHelper", "ABExpWorker newBuildCall. exp_ver: %s; digest: %s", expVer, digest);
        // The array is added only when the list has at least one entry; a null or empty list sends
        // no force_update_keys field at all.
        if (forceUpdateKeys != null && NullSafeOps.safeListSize(forceUpdateKeys) > 0) {
            JsonArray keys = new JsonArray();
            Iterator iterator = NullSafeOps.safeIterator(forceUpdateKeys);
            while (iterator.hasNext()) {
                keys.add((String) iterator.next());
            }
            requestBuilder.addParam("force_update_keys", keys);
        }
        // Device fields go into the body first, then the provider's extra fields.
        appendDeviceInfo(requestBuilder);
        appendExtraInfo(requestBuilder);
        QuickCall.Builder callBuilder = QuickCall.newBuilder(urlBuilder.toString())
                .setRequestBody(requestBuilder.build());
        Map<String, String> headers = RemoteConfig.getProvider().getCache();
        // A null header map still yields a request, just without custom headers; in the loop
        // below, entries with null values are skipped rather than added.
        if (headers == null) {
            Logger.e("PinRC.HttpHelper", "requestMap is null");
            return callBuilder.build();
        }
        Set<Map.Entry<String, String>> entries = headers.entrySet();
        for (Map.Entry<String, String> next : entries) {
            if (next.getValue() == null) {
                continue;
            }
            callBuilder.addHeader(next.getKey(), next.getValue());
        }
        return callBuilder.build();
    }


    /**
     * Builds the AB request against a host taken from RemoteConfig.getBuildVersion(), falling back
     * to config-prod.example when that is empty; unlike the experiment path it has no
     * test-environment fallback and sends no cfg_ver, extra fields or custom headers. The digest
     * is blanked when ab_update_flag or type_invalid is set or the AB store has no data file;
     * otherwise the stored ab_digest is sent. Device fields are added right after the version
     * fields, before the digest.
     */
    private static QuickCall buildAbRequest(String path, String businessId, String app_number, long abVer, ConfigDelegate.Component component) {
        final ServiceProvider service = Foundation.getInstance().getServices();
        String host;
        host = RemoteConfig.getBuildVersion();
        if (TextUtils.isEmpty(host)) {
            host = "config-prod.example";
        }
        final HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .encodedPath(path)
                .build();
        ServiceProvider.RequestBuilder requestBuilder = service.getRequestBuilder()
                .addParam("app_number", app_number)
                .addParam("business_id", businessId)
                .addParam("ab_ver", abVer);
        appendDeviceInfo(requestBuilder);
        String digest = "";
        boolean digestIsNull = ConfigInitializer.getInstance().getBoolean("ab_update_flag", false) || ConfigInitializer.getInstance().getBoolean("type_invalid", false) || !component.getAbStore().hasDataFile();
        if (digestIsNull) {
            requestBuilder.addParam("digest", digest);
        } else {
            digest = ConfigInitializer.getInstance().getString("ab_digest", "");
            requestBuilder.addParam("digest", digest);
        }
        requestBuilder.addParam("apk_arch", RemoteConfig.getProvider().getSessionId());
        requestBuilder.addParam("runtime_arch", RemoteConfig.getProvider().getSessionId());
        requestBuilder.addParam("channel", RemoteConfig.getProvider().getHeader().channel);
        Logger.i("PinRC.HttpHelper", "ABWorker newBuildCall. path: %s; app_number: %s, business_id: %s, ab_ver: %s, digest: %s", path, app_number, businessId, abVer, digest);

        return QuickCall.newBuilder(httpUrl.toString())
                .setRequestBody(requestBuilder.build()).build();
    }

    /**
     * Copies each provider header entry whose key is non-empty into the body as a parameter; a
     * null or empty map adds nothing. Keys are cast to String and values are passed as they are.
     */
    private static void appendExtraInfo(ServiceProvider.RequestBuilder requestBuilder) {
        Map<?, ?> mapInfo = RemoteConfig.getProvider().getHeaders();
        if (mapInfo != null && !mapInfo.isEmpty()) {
            Logger.i("PinRC.HttpHelper", "setExtraInfo mapInfo: " + mapInfo);
            for (Map.Entry<?, ?> next : mapInfo.entrySet()) {
                String key = (String) next.getKey();
                if (!TextUtils.isEmpty(key)) {
                    requestBuilder.addParam(key, next.getValue());
                }
            }
        }
    }

    /**
     * 添加device info
     */
    private static void appendDeviceInfo(ServiceProvider.RequestBuilder builder) {
        // The device-info lookup is timed and its cost in milliseconds reported through
        // onStatsReport before any field is added, so every request build also sends one timing
        // report.
        final long start = System.currentTimeMillis();
        Map<String, String> deviceInfos = RomInfoUtils.getDeviceConfigMap();
        final long costTime = System.currentTimeMillis() - start;
        Map<String, String> stMap = new HashMap<>();
        Map<String, Long> ltMap = new HashMap<>();
        NullSafeOps.safeMapPut(stMap, "type", "get_device_info_cost_time");
        NullSafeOps.safeMapPut(ltMap, "costTime", costTime);
        RemoteConfig.getProvider().onStatsReport(10465L, stMap, null, ltMap);
        Logger.i("PinRC.HttpHelper", "getDeviceConfigMap cost time: " + costTime + ", setDeviceConfigInfo device infos" + deviceInfos);
        // A null map adds no fields, and null entries are skipped one at a time.
        if (deviceInfos != null) {
            Set<Map.Entry<String, String>> entrySet = deviceInfos.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                if (entry == null) {
                    continue;
                }
                builder.addParam(entry.getKey(), entry.getValue());
            }
        }
    }

}
