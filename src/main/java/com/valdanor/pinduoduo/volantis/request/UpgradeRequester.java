/*
 * Builds and sends the two upgrade queries: one for patch updates and one for a newer app build.
 * Both requests collect parameters on a Foundation request builder and add the device manufacturer
 * and the APK and runtime architectures. Both resolve their URL through serviceUrl and hand the
 * request to enqueueRequest, which sends it asynchronously with one retry. Only the patch query
 * changes its shape based on an A/B flag.
 */
package com.valdanor.pinduoduo.volantis.request;

import android.os.Build;
import android.text.TextUtils;

import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ServiceProvider;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.upgrade.util.ApkArchUtil;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public class UpgradeRequester {
    private static volatile UpgradeRequester instance;

    private UpgradeRequester() {
    }

    public static UpgradeRequester getInstance() {
        if (instance == null) {
            synchronized (UpgradeRequester.class) {
                if (instance == null) {
                    instance = new UpgradeRequester();
                }
            }
        }
        return instance;
    }

    /**
     * The upgrade service's URL for path; in debug or silent builds a stored "upgrade_base_url"
     * (startup switch store) points it elsewhere, as EnvConfig does for the API.
     */
    private static String serviceUrl(String path) {
        // The override applies only in debug or silent builds, and only when the stored value is
        // non-empty; otherwise the fixed host is used.
        if (AppInfo.isDebugEnabled() || AppInfo.isSilent()) {
            String custom = ServiceEnv.startupSwitch.getString("upgrade_base_url", "");
            if (!TextUtils.isEmpty(custom)) {
                return custom + path;
            }
        }
        return "https://upgrade-service.example" + path;
    }

    /**
     * isSync is not read, so every request is queued asynchronously. The body comes from
     * requestBuilder and the URL from urlBuilder.
     */
    private <T> void enqueueRequest(HttpUrl.Builder urlBuilder, ServiceProvider.RequestBuilder requestBuilder, boolean isSync, QuickCall.Callback<T> callback) {
        QuickCall quickCall = QuickCall.newWebBuilder(urlBuilder.build().toString())
                .setRequestBody(requestBuilder.build())
                .setRetryCount(1).build();
        // With no callback, the request is sent and its response is not delivered anywhere.
        if (callback != null) {
            quickCall.enqueue(callback);
        } else {
            quickCall.enqueueWithoutCallback();
        }
    }

    public void requestPatchUpgrade(String commitId, long tinkerVersion, long basePatchVersion,
                                    Map<String, Object> basicDims, QuickCall.Callback<List<PatchUpgradeInfo>> callback) {

        // The A/B flag decides whether basicDims is nested inside each patch entry or spread into
        // top-level parameters.
        boolean isBasicDimsEnabled = AbTest.instance().isFlowControl("ab_upgrade_tinker_basic_dims_6200", false);

        ServiceProvider.RequestBuilder requestBuilder = Foundation.getInstance().getServices().getRequestBuilder();
        List<Map<String, Object>> patchList = new ArrayList<>();

        // Two entries are always sent: type 0 carries tinkerVersion and type 3 carries
        // basePatchVersion, each with the same commitId as a string field.
        Map<String, Object> tinkerPatch = new HashMap<>();
        NullSafeOps.safeMapPut(tinkerPatch, "patch_type", String.valueOf(0));
        NullSafeOps.safeMapPut(tinkerPatch, "patch_version", String.valueOf(tinkerVersion));
        NullSafeOps.safeMapPut(tinkerPatch, "commit_id", commitId);

        Map<String, Object> basePatch = new HashMap<>();
        NullSafeOps.safeMapPut(basePatch, "patch_type", String.valueOf(3));
        NullSafeOps.safeMapPut(basePatch, "patch_version", String.valueOf(basePatchVersion));
        NullSafeOps.safeMapPut(basePatch, "commit_id", commitId);

        // When the flag is on, a null basicDims becomes an empty map. The same map object is then
        // attached to both entries as "basic_dims".
        if (isBasicDimsEnabled) {
            if (basicDims == null) {
                basicDims = new HashMap<>();
            }
            NullSafeOps.safeMapPut(tinkerPatch, "basic_dims", basicDims);
            NullSafeOps.safeMapPut(basePatch, "basic_dims", basicDims);
        } else {
            // When the flag is off, only entries with a non-empty key and non-null value are
            // copied. For example, {"os":"13", "":"x", "rom":null} adds only "os". commit_id is
            // added at top level only when basicDims is non-null.
            if (basicDims != null) {
                for (Map.Entry<String, Object> e : basicDims.entrySet()) {
                    String key = e.getKey();
                    Object value = e.getValue();
                    if (TextUtils.isEmpty(key) || value == null) {
                        continue;
                    }
                    requestBuilder.addParam(key, value);
                }
                requestBuilder.addParam("commit_id", commitId);
            }
        }
        patchList.add(tinkerPatch);
        patchList.add(basePatch);

        // These parameters are added after basicDims, so they follow any same-named keys copied
        // from it.
        requestBuilder.addParam("manufacturer", Build.MANUFACTURER)
                .addParam("inner_pacth_list", patchList)
                .addParam("apk_arch", ApkArchUtil.getApkArch())
                .addParam("runtime_arch", ApkArchUtil.getSupportedAbi());

        if (isBasicDimsEnabled) {
            Logger.i("Upgrade.HttpClient", "request patch(with basic_dims): " + patchList);
        } else {
            Logger.i("Upgrade.HttpClient", "request patch: " + patchList);
        }

        // The path is appended to the override or default base URL; HttpUrl.get throws
        // IllegalArgumentException if the result is not a valid http or https URL.
        HttpUrl.Builder urlBuilder = HttpUrl.get(serviceUrl("/api/app/v2/patch/upgrade")).newBuilder();
        enqueueRequest(urlBuilder, requestBuilder, false, callback);
    }

    /**
     * Asks the backend whether a newer build of the app is offered. The answer, or null when
     * there is none, goes to the callback.
     */
    public void requestUpgrade(boolean canUseSilence, Map<String, Object> params,
                               QuickCall.Callback<AppUpgradeInfo> callback, long lastReqInternalNo) {
        // Caller parameters are filtered like basicDims: empty keys and null values are skipped.
        ServiceProvider.RequestBuilder requestBuilder = Foundation.getInstance().getServices().getRequestBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (TextUtils.isEmpty(e.getKey()) || e.getValue() == null) {
                    continue;
                }
                requestBuilder.addParam(e.getKey(), e.getValue());
            }
        }
        // last_req_internal_no passes through whatever number the caller supplies.
        requestBuilder.addParam("manufacturer", Build.MANUFACTURER)
                .addParam("support_silence", canUseSilence)
                .addParam("last_req_internal_no", lastReqInternalNo)
                .addParam("apk_arch", ApkArchUtil.getApkArch())
                .addParam("runtime_arch", ApkArchUtil.getSupportedAbi());
        Logger.i("Upgrade.HttpClient", "request app upgrade, silence: %s, lastReqInternalNo: %s", canUseSilence, lastReqInternalNo);

        HttpUrl.Builder urlBuilder = HttpUrl.get(serviceUrl("/api/app/v2/upgrade")).newBuilder();
        enqueueRequest(urlBuilder, requestBuilder, false, callback);
    }
}
