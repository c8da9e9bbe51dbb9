/*
 * Builds the POST requests that fetch AB test and experiment data, returning built QuickCall
 * objects with callbackOnMain set to false. Both builders pick an HTTPS host with fallbacks and
 * fill a JSON body with version numbers, a digest, device info from RomConfigUtils and extra
 * fields from the provider. Each chooses between a stored digest and an empty one, based on
 * ConfigInitializer flags and whether the matching store has its data bottom file. The device info
 * step also reports its own timing to the stats provider.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.CommonConstants;
import com.valdanor.pinduoduo.arch.config.internal.ITrigger;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public class HttpHelper implements CommonConstants {
    private static final String TAG = "Apollo.HttpHelper";

    static final String NEWAB_HOST_TEST = "service-test.example";
    static final String GET_INCREMENT_NEWAB_PATH = "/api/app/v2/experiment";

    /**
     * Sets has_open_switch to true in ConfigInitializer before building. The arguments are passed
     * in a swapped-looking order: the fixed "/api/app/v2/abtest" becomes the URL path, and this
     * method's path parameter is sent as business_id.
     */
    public static QuickCall buildAbCall(String path, Supplier<String> appNumSupplier, long abVer, ITrigger.IContext context) {
        ConfigInitializer.getInstance().putBoolean("has_open_switch", true);
        return incrementAbBuildCall(
                "/api/app/v2/abtest",
                path,
                appNumSupplier.get(),
                abVer,
                context);
    }

    /**
     * Body fields are added in this order: app_number, business_id, ab_ver, device info, extra
     * info, digest, apk_arch, runtime_arch. Device or extra keys that match a fixed name are put
     * into the same builder, so the builder decides which value wins.
     */
    private static QuickCall incrementAbBuildCall(String path, String businessId, String appNumber, long abVer, ITrigger.IContext context) {
        ResourceSupplier resourceSupplier = Foundation.instance().resourceSupplier();

        String host = RemoteConfig.getABHost();
        if (TextUtils.isEmpty(host)) {
            host = "service.example";
        }
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .encodedPath(path)
                .build();
        // Stays empty when an update is forced, so the log line below shows an empty digest in
        // that case.
        String digest = "";
        final ResourceSupplier.JsonBodyBuilder builder = resourceSupplier.newJsonBuilder()
                .put("app_number", appNumber)
                .put("business_id", businessId)
                .put("ab_ver", abVer);
        setDeviceConfigInfo(builder);
        setExtraInfo(builder);

        // Without a usable local copy the server is asked for full data via an empty digest
        boolean forceUpdate = ConfigInitializer.getInstance().getBoolean("ab_update_flag", false)
                || ConfigInitializer.getInstance().getBoolean("type_invalid", false)
                || !context.getAbNewStore().hasDataBottomFile();
        if (forceUpdate) {
            builder.put("digest", "");
        } else {
            // When ab_digest is absent it defaults to "", which sends the same empty digest as a
            // forced update.
            digest = ConfigInitializer.getInstance().get("ab_digest", "");
            builder.put("digest", digest);
        }
        builder.put("apk_arch", RemoteConfig.getRcProvider().getAppArch());
        // runtime_arch is filled with the provider's session id.
        builder.put("runtime_arch", RemoteConfig.getProvider().getSessionId());
        Logger.i(TAG, "ABWorker newBuildCall. path: %s; app_number: %s, business_id: %s, ab_ver: %s, digest: %s",
                path, appNumber, businessId, abVer, digest);
        return QuickCall.ofBusiness(httpUrl.toString())
                .callbackOnMain(false)
                .post(builder.build())
                .build();
    }

    /**
     * Copies every entry of the provider's extra info map into the body, skipping null or empty
     * keys; values, including null, are passed unchanged. A null or empty map adds nothing.
     */
    private static void setExtraInfo(ResourceSupplier.JsonBodyBuilder builder) {
        Map<String, Object> mapInfo = RemoteConfig.getRcProvider().getRequestExtraInfo();
        if (mapInfo == null || mapInfo.isEmpty()) {
            return;
        }
        Logger.i(TAG, "setExtraInfo mapInfo: " + mapInfo);
        for (Map.Entry<String, Object> entry : mapInfo.entrySet()) {
            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) continue;
            builder.put(key, entry.getValue());
        }
    }

    /**
     * Times RomConfigUtils.getDeviceInfo in wall-clock milliseconds and reports the result under
     * type get_device_info_cost_time; for example, a start of 1000 and an end of 1012 report
     * costTime 12. The report is sent even when the returned map is null, and then each non-null
     * entry is copied into the body.
     */
    private static void setDeviceConfigInfo(ResourceSupplier.JsonBodyBuilder builder) {
        long start = System.currentTimeMillis();
        Map<String, String> deviceMap = RomConfigUtils.getDeviceInfo();
        long cost = System.currentTimeMillis() - start;
        Map<String, String> stringTags = new HashMap<>();
        Map<String, Long> longValues = new HashMap<>();
        SafeCalls.put(stringTags, "type", "get_device_info_cost_time");
        SafeCalls.put(longValues, "costTime", cost);
        RemoteConfig.getProvider().onStatsReport(10465L,
                stringTags, null, longValues);
        Logger.i(TAG, "getDeviceConfigMap cost time: " + cost + ", setDeviceConfigInfo device infos" + deviceMap);
        if (deviceMap != null) {
            for (Map.Entry<String, String> entry : deviceMap.entrySet()) {
                if (entry == null) continue;
                builder.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Delegates unchanged to buildIncrementNewABCall.
     */
    public static QuickCall newABCall(Supplier<String> appKeySupplier, List<String> updateKey,
                                      long expVer, boolean forceUpdate, long cfgVersion, ITrigger.IContext context) {
        return buildIncrementNewABCall(appKeySupplier, updateKey, expVer, forceUpdate, cfgVersion, context);
    }

    public static QuickCall buildIncrementNewABCall(Supplier<String> appKeySupplier, List<String> updateKey,
                                                    long expVer, boolean forceUpdate, long cfgVersion, ITrigger.IContext context) {
        ResourceSupplier resourceSupplier = Foundation.instance().resourceSupplier();
        boolean isProd = Foundation.getInstance().getEnvironment().isProd();

        // Host precedence: a non-empty expHost from the provider's host object wins, then
        // RemoteConfig.getExpHost, then the fixed prod or test default. For example, with both
        // empty in a non-prod environment the host is NEWAB_HOST_TEST.
        String host = RemoteConfig.getExpHost(isProd);
        String newHost = RemoteConfig.getRcProvider().getHost().expHost(isProd);
        if (!TextUtils.isEmpty(newHost)) {
            host = newHost;
        } else if (TextUtils.isEmpty(host)) {
            host = isProd ? "service.example" : NEWAB_HOST_TEST;
        }

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .encodedPath(GET_INCREMENT_NEWAB_PATH);

        String digest = "";
        final ResourceSupplier.JsonBodyBuilder builder = resourceSupplier.newJsonBuilder()
                .put("app_key", appKeySupplier.get())
                .put("version", Foundation.getInstance().getAppTools().getVersionName())
                .put("exp_ver", expVer)
                .put("support_encrypt", true);
        // Uses the caller's forceUpdate: cfg_ver is sent only when that value is false and
        // cfgVersion is non-zero. For example, false with 7 sends cfg_ver 7, while true with 7
        // sends nothing.
        if (!forceUpdate && cfgVersion != 0) {
            builder.put("cfg_ver", cfgVersion);
        }

        // From here on the caller's forceUpdate no longer counts; the digest choice depends only
        // on ab_exp_update_flag and whether the experiment store has its data bottom file.
        forceUpdate = ConfigInitializer.getInstance().getBoolean("ab_exp_update_flag", false)
                || !context.getAbExpNewStore().hasDataBottomFile();

        if (forceUpdate) {
            builder.put("digest", "");
        } else {
            digest = ConfigInitializer.getInstance().get("exp_ab_digest", "");
            builder.put("digest", digest);
        }

        Logger.i(TAG, "ABExpWorker newBuildCall. exp_ver: %s; digest: %s", expVer, digest);

        // force_update_keys is omitted when updateKey is null or empty; otherwise the keys go into
        // a JSON array in the list's iteration order.
        if (updateKey != null && SafeCalls.size(updateKey) > 0) {
            final JsonArray jsonArray = new JsonArray();

            Iterator<String> iterator = SafeCalls.iterator(updateKey);

            while (iterator.hasNext()) {
                jsonArray.add(iterator.next());
            }

            builder.put("force_update_keys", jsonArray);
        }
        // Here device and extra info are added after the fixed fields, the reverse of the order in
        // incrementAbBuildCall.
        setDeviceConfigInfo(builder);
        setExtraInfo(builder);
        QuickCall.Builder newBob = QuickCall.ofBusiness(urlBuilder.toString())
                .callbackOnMain(false)
                .post(builder.build());
        // Headers are read from the configuration's supplier on each build, and entries with a
        // null value are skipped.
        Map<String, String> requestHeaters = RemoteConfig.instance().getConfiguration().getRequestHeaders().get();
        for (Map.Entry<String, String> entry : requestHeaters.entrySet()) {
            if (entry.getValue() != null) {
                newBob.addHeader(entry.getKey(), entry.getValue());
            }
        }

        return newBob.build();

    }
}
