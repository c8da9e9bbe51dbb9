/*
 * Loads one page's template and bundle for a fixed ssrPath and feeds the results into a load state
 * machine. startLoad reads the local cache, fires up to three optional data APIs and starts the
 * config request, which may be served from a cs preload file instead of the network. While that
 * request runs, it may boot the cached bundle. onLdsResponse then picks the bundle from
 * versionMap, inline bundleContent, the cache or a download, registers it in the cache and reports
 * the version through onSsrVersion; onLdsError may fall back to a downgrade bundle. resetCount
 * lets a force reset discard cached-boot callbacks that finish late, and callbackEnabled switches
 * state machine events off in favour of callback2.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.regexp.ErrorFactory;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.dependency.callback.LoadCallback;
import com.valdanor.pinduoduo.lego.v8.context.LegoResultCallback;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;
import com.valdanor.pinduoduo.lego.v8.debug.PerfReporter;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;
import com.valdanor.pinduoduo.lego.v8.utils.promise.Promise;
import com.valdanor.pinduoduo.lego.v8.utils.promise.PromiseExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves a single ssrPath; request, resultCallback, stateMachine, logger, page and
 * dataUrl are not declared here and come from BasePreloadHolder, and resetCount and usedLocalCache
 * hold state across one startLoad and its asynchronous responses.
 */
public class LdsHolder extends BasePreloadHolder {
    private static final String TAG = "LegoV8LDSHolder";
    private static final String PROCESS_LOGGER_TAG = "lego_load_process";

    /**
     * Mutable snapshot of a cache lookup shared by the cached boot and the response handlers;
     * startLoad clears it on needUpgrade and onLdsResponse nulls bundle on force reset, and later
     * callbacks see those changes because they hold the same object.
     */
    static class CacheResult {
        LegoPreloadTask bundle;
        String cachedVersion = null;
        String bundleHash = null;
        String version = null;
        long timestamp = 0;

        /**
         * Parameter order (bundle, cachedVersion, version, bundleHash, timestamp) differs from the
         * field order, so callers must follow the parameters, as readCache does.
         */
        CacheResult(LegoPreloadTask bundle, String cachedVersion, String version, String bundleHash, long timestamp) {
            this.bundle = bundle;
            this.cachedVersion = cachedVersion;
            this.bundleHash = bundleHash;
            this.version = version;
            this.timestamp = timestamp;
        }
    }

    /**
     * Guaranteed non-empty by the constructor; used as the request path, the cache key for
     * clearCache and registerCacheResult, and the downgrade file name.
     */
    private final String ssrPath;

    /**
     * Lazily filled from host config; re-read only while empty.
     */
    private String cdnDomain;
    /**
     * Stays null when the config fails to parse, so the read and parse are retried on each call.
     */
    private JSONArray downgradeCodes;
    /**
     * Boxed so null can mean the AB flag has not been read yet.
     */
    private Boolean useFaasDowngrade;
    /**
     * When true, startLoad sends disable_ssr, skips the cached boot, and the response handlers
     * send no DATA, RESET or BUNDLE events; onSsrVersion forwards request to callback2 instead.
     */
    private boolean callbackEnabled = false;
    private android.support.v4.util.Consumer<LegoPreloadInfo> callback2;
    /**
     * When non-empty, fetchConfig tries a cs preload file under this key before any network
     * request.
     */
    private String csPreloadKey;
    /**
     * Incremented on each force reset; cached-lib callbacks compare it with a snapshot to detect a
     * reset that happened while they were pending.
     */
    private int resetCount = 0;
    /**
     * Set once the cached bundle was started before the response; onLdsResponse then reuses that
     * bundle only if it reports isLoaded.
     */
    private boolean usedLocalCache = false;

    /**
     * Rejects a null or empty ssrPath with a runtime exception before any field is set.
     */
    LdsHolder(String ssrPath, String pageUrl, String dataUrl, String reuseKey) {
        super(pageUrl, dataUrl, reuseKey);
        if (TextUtils.isEmpty(ssrPath)) {
            throw ErrorFactory.newRuntimeException(TAG, SafeCalls.formatSafely("invalid parameters, ssrPath: %s", ssrPath));
        }
        this.ssrPath = ssrPath;
        logger.setTag(ssrPath);
    }

    /**
     * Reads the AB flag at most once per instance, defaulting to false.
     */
    private boolean isFaasDowngradeEnabled() {
        if (useFaasDowngrade == null) {
            useFaasDowngrade = LegoUtils.getAbFlag("ab_lego_android_use_faas_downgrade_6690", false);
            PLog.i(TAG, "ab_lego_android_use_faas_downgrade_6690 = " + useFaasDowngrade);
        }
        return UnboxGuard.unboxBoolean(useFaasDowngrade);
    }

    /**
     * Reads the host config on each call; returns null for an empty or malformed value, and
     * onLdsError then skips the detailed error report.
     */
    private JSONObject getErrorCodeMap() {
        String errorCodeMap = LegoDependency.getHost().getConfig("lego.lds_api_error_code", "");
        if (!TextUtils.isEmpty(errorCodeMap)) {
            try {
                return new JSONObject(errorCodeMap);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Linear scan of the configured codes; optInt yields 0 for non-numeric entries, so such an
     * entry matches only code 0. Example: config [502,504] with code 504 returns true, with code
     * 500 false.
     */
    private boolean isDowngradeCode(int code) {
        JSONArray downgradeCodes = getDowngradeCodes();
        if (downgradeCodes == null) {
            return false;
        }
        final int count = downgradeCodes.length();
        for (int i = 0; i < count; i++) {
            if (code == downgradeCodes.optInt(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to a built-in default domain when the config key is absent.
     */
    private String getCdnDomain() {
        if (TextUtils.isEmpty(cdnDomain)) {
            cdnDomain = LegoDependency.getHost().getConfig("lego_faasdowngrade_cdn_domain", "static-cross.pddpic.com");
            PLog.i(TAG, "lego_faasdowngrade_cdn_domain = " + cdnDomain);
        }
        return cdnDomain;
    }

    /**
     * The default "[]" parses to an empty array, so no code triggers a downgrade unless
     * configured.
     */
    private JSONArray getDowngradeCodes() {
        if (downgradeCodes == null) {
            try {
                String codes = LegoDependency.getHost().getConfig("lego_faasdowngrade_codes", "[]");
                PLog.i(TAG, "lego_faasdowngrade_codes = " + codes);
                downgradeCodes = new JSONArray(codes);
            } catch (Exception e) {
                PLog.e(TAG, "lego_faasdowngrade_codes 反序列化失败", e);
            }
        }
        return downgradeCodes;
    }

    /**
     * Returns a promise that resolves with the config JSON, or rejects with an Integer HTTP code,
     * null on a request exception, or a Pair of timestamp and "csReadError" when a cs preload read
     * fails; onLdsError branches on these types.
     */
    public static Promise fetchConfig(String ssrPath, JSONObject param, boolean disableSsr, String clientVersion,
                                      String localCacheMd5, LegoResultCallback callback, boolean trackCallEvent,
                                      String csPreloadKey, TaggedLogger logger) {
        final Map<String, String> paramMap = new HashMap<>(param.length());
        // Strips _lego_data_model both as a key and from inside url. Example:
        // "p?x=1&_lego_data_model=abc&y=2" becomes "p?x=1&y=2" because the regex takes the leading
        // & with the value up to the next &.
        if (LegoPreloadAbFlag.getFlag("lego_delete_lego_model_5750", true)) {
            JSONObject filteredParam = new JSONObject();
            Iterator<String> keys = param.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object obj = param.opt(key);
                if (SafeCalls.safeStringEquals("url", key)) {
                    obj = param.optString("url").replaceAll("&?_lego_data_model=[^&]*", "");
                }
                if (obj == null || SafeCalls.safeStringEquals("_lego_data_model", key)) {
                    // Lego去掉的参数
                    continue;
                }
                try {
                    filteredParam.put(key, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            param = filteredParam;
        }

        // With the flag on only url is sent; otherwise every non-null parameter is sent as its
        // string form.
        if (LegoPreloadAbFlag.getFlag("lego_opt_lds_request_5750", false)) {
            SafeCalls.safeMapPut(paramMap, "url", param.optString("url"));
        } else {
            Iterator<String> iterator = param.keys();
            while (iterator.hasNext()) {
                String next = iterator.next();
                Object value = param.opt(next);
                if (value != null) {
                    SafeCalls.safeMapPut(paramMap, next, value.toString());
                }
            }
        }
        // cached_version and bundle_hash come from the cache lookup, so the server can compare
        // them with its own; both are omitted on a cache miss.
        if(!TextUtils.isEmpty(clientVersion)) {
            SafeCalls.safeMapPut(paramMap, "cached_version", clientVersion);
        }
        if(!TextUtils.isEmpty(localCacheMd5)) {
            SafeCalls.safeMapPut(paramMap, "bundle_hash", localCacheMd5);
        }
        if (disableSsr) {
            SafeCalls.safeMapPut(paramMap, "disable_ssr", "1");
        }
        // lego_index_data is consumed locally from params by startLoad, and lego_ssr_local is only
        // re-added below in debug builds.
        paramMap.remove("lego_index_data");
        paramMap.remove("lego_ssr_local");

        String ssrLocal = null;
        boolean lds_ssr_local = LegoDependency.getHost().isDebugEnabled();
        if (lds_ssr_local) {
            ssrLocal = param.optString("lego_ssr_local");
        }
        if (!TextUtils.isEmpty(ssrLocal)) {
            SafeCalls.safeMapPut(paramMap, "lego_ssr_local", ssrLocal);
        }

        // requestStartTime is the base for the durations reported in requestConfig.
        callback.requestStartTime = System.currentTimeMillis();
        logger.i(TAG, "LegoV8LDSHolder requestGetConfig: " + ssrPath + ", " + clientVersion + ", " + localCacheMd5);
        final String uniqueID = PerfReporter.newUniqueId();
        if (DebugRegistry.getInstance().hasDebugBridge()) {
            PerfReporter.reportStart(ssrPath, System.currentTimeMillis(), 0, uniqueID);
        }
        // hasCsPreload is set whenever a key is given, even if no file exists; when the file
        // exists the network request is skipped entirely.
        if (!TextUtils.isEmpty(csPreloadKey)) {
            callback.hasCsPreload = 1f;
            logger.i("lego_load_process", "hasCsPreloadKey:" + csPreloadKey);
            if (LegoV8LoadManager.PreloadFileStore.existsPreloadFile(csPreloadKey)) {
                logger.i("lego_load_process", "hit cs preload, start readFile, key:" + csPreloadKey);
                return Promise.create(wrapCsRead(csPreloadKey, callback, logger));
            }
        }
        return Promise.create(promise -> requestConfig(ssrPath, paramMap, trackCallEvent, logger, callback, uniqueID, promise));
    }

    private static PromiseExecutor wrapCsRead(final String csPreloadKey, final LegoResultCallback callback, final TaggedLogger logger) {
        return promise -> readCsFile(csPreloadKey, logger, callback, promise);
    }

    /**
     * The file is read on the IO thread, and the promise is always settled on the UI thread.
     */
    private static void readCsFile(final String key, final TaggedLogger logger, final LegoResultCallback callback, final Promise promise) {
        LegoDependency.getHost().runIo("LegoV8LDSHolder#getFile", () -> handleCsFile(key, logger, callback, promise));
    }

    /**
     * The preload file is deleted after reading, so each preload is consumed at most once, whether
     * or not it parsed.
     */
    private static void handleCsFile(String key, TaggedLogger logger, LegoResultCallback callback, Promise promise) {
        String str = (String) LegoV8LoadManager.PreloadFileStore.readPreloadFile(key, "").first;
        if (LegoV8LoadManager.PreloadFileStore.existsPreloadFile(key)) {
            logger.i("lego_load_process", "delete cs preload file");
            LegoV8LoadManager.PreloadFileStore.deletePreloadFile(key);
        }

        // Empty or non-JSON content rejects with a Pair instead of an Integer, so onLdsError does
        // not treat it as an HTTP code and no downgrade is attempted.
        if (!TextUtils.isEmpty(str)) {
            try {
                final JSONObject json = new JSONObject(str);
                logger.i("lego_load_process", "read cs preload file success");
                LegoDependency.getHost().runOnUiThread("LegoV8LDSHolder#postFile", () -> completeCsRead(callback, promise, json));
            } catch (Exception e) {
                logger.i("lego_load_process", "cs preload file is not a json");
                LegoDependency.getHost().runOnUiThread("LegoV8LDSHolder#postFile", () -> reportCsParseError(promise));
            }
        } else {
            LegoDependency.getHost().runOnUiThread("LegoV8LDSHolder#postFile", () -> reportCsMissing(promise));
        }
    }

    private static void completeCsRead(LegoResultCallback callback, Promise promise, JSONObject json) {
        callback.csHitRatio = 1;
        promise.resolve(json);
    }

    private static void reportCsParseError(Promise promise) {
        promise.reject(new Pair<>(System.currentTimeMillis(), "csReadError"));
    }

    private static void reportCsMissing(Promise promise) {
        promise.reject(new Pair<>(System.currentTimeMillis(), "csReadError"));
    }

    /**
     * onSuccess resolves with the raw response; onFailure rejects with the Integer code that
     * onLdsError uses for error-code mapping and downgrade, and onException rejects with null.
     */
    private static void requestConfig(String ssrPath, Map<String, String> paramMap, boolean trackCallEvent,
                                      TaggedLogger logger, LegoResultCallback callback, String uniqueID, Promise promise) {
        LegoDependency.getHost().requestTemplate(ssrPath, paramMap, trackCallEvent, new LoadCallback<JSONObject>() {
            @Override
            public void onSuccessWithMetrics(int code, JSONObject requestExtra, Map<String, String> extraInfo, Map<String, Long> timeCostSteps) {
                if (DebugRegistry.getInstance().hasDebugBridge()) {
                    // Duration is in fractional seconds, e.g. 1500 ms since requestStartTime
                    // reports 1.5.
                    PerfReporter.reportSuccess(ssrPath, System.currentTimeMillis(), (System.currentTimeMillis() - callback.requestStartTime) / 1000.0F, extraInfo, uniqueID);
                }
            }

            @Override
            public void onSuccess(int code, JSONObject result) {
                promise.resolve(result);
            }

            @Override
            public void onFailure(int code, String errorMsg, String serverMcc) {
                logger.e(TAG, "LegoV8LDSHolder requestGetConfig onResponseError: " + ssrPath + ", code=" + code + ", " + errorMsg);
                promise.reject(code);
                if (DebugRegistry.getInstance().hasDebugBridge()) {
                    PerfReporter.reportFailure(ssrPath, System.currentTimeMillis(), (System.currentTimeMillis() - callback.requestStartTime) / 1000.0F, uniqueID, errorMsg);
                }
            }

            @Override
            public void onException(Exception exception) {
                logger.e(TAG, "LegoV8LDSHolder requestGetConfig onFailure: " + ssrPath, exception);
                promise.reject(null);
                if (DebugRegistry.getInstance().hasDebugBridge()) {
                    PerfReporter.reportFailure(ssrPath, System.currentTimeMillis(), (System.currentTimeMillis() - callback.requestStartTime) / 1000.0F, uniqueID, exception != null ? SafeCalls.safeExceptionMessage(exception) : "");
                }
            }
        }, callback);
    }

    /**
     * Builds one promise per data API from the same filtered parameters as fetchConfig, without
     * cached_version, bundle_hash or disable_ssr; all APIs share one paramMap.
     */
    private static List<Promise> buildDataRequests(List<String> ssrDataApis, JSONObject param, TaggedLogger logger) {
        Map<String, String> paramMap = new HashMap<>(param.length());
        if (LegoPreloadAbFlag.getFlag("lego_delete_lego_model_5750", true)) {
            JSONObject filteredParam = new JSONObject();
            Iterator<String> keys = param.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object obj = param.opt(key);
                if (SafeCalls.safeStringEquals("url", key)) {
                    obj = param.optString("url").replaceAll("&?_lego_data_model=[^&]*", "");
                }
                if (obj == null || SafeCalls.safeStringEquals("_lego_data_model", key)) {
                    // Lego去掉的参数
                    continue;
                }
                try {
                    filteredParam.put(key, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            param = filteredParam;
        }
        if (LegoPreloadAbFlag.getFlag("lego_opt_lds_request_5750", false)) {
            SafeCalls.safeMapPut(paramMap, "url", param.optString("url"));
        } else {
            Iterator<String> iterator = param.keys();
            while (iterator.hasNext()) {
                String next = iterator.next();
                Object value = param.opt(next);
                if (value != null) {
                    SafeCalls.safeMapPut(paramMap, next, value.toString());
                }
            }
        }
        paramMap.remove("lego_ssr_local");
        paramMap.remove("lego_index_data");
        // Each promise resolves even on failure, with a Pair of result (null on failure) and an
        // extraInfo object carrying api, error_code and error_msg.
        List<Promise> promises = new ArrayList<>(SafeCalls.safeListSize(ssrDataApis));
        Iterator<String> apiIter = SafeCalls.safeListIterator(ssrDataApis);
        while (apiIter.hasNext()) {
            String ssrDataApi = apiIter.next();
            logger.i(TAG, "LegoV8LDSHolder requestGetData: " + ssrDataApi);
            final JSONObject extraInfo = new JSONObject();
            try {
                extraInfo.putOpt("api", ssrDataApi);
            } catch (Exception e) {
                e.printStackTrace();
            }
            promises.add(Promise.create(promise -> requestData(ssrDataApi, paramMap, logger, extraInfo, promise)));
        }
        return promises;
    }

    /**
     * Sends with trackCallEvent true and no result callback, so these requests leave
     * resultCallback timings untouched.
     */
    private static void requestData(String ssrDataApi, Map<String, String> paramMap, TaggedLogger logger,
                                    JSONObject extraInfo, Promise promise) {
        LegoDependency.getHost().requestTemplate(ssrDataApi, paramMap, true, new LoadCallback<JSONObject>() {
            @Override
            public void onSuccess(int code, JSONObject result) {
                logger.i(TAG, "LegoV8LDSHolder requestGetData onResponseSuccess: " + ssrDataApi + ", code=" + code);
                try {
                    extraInfo.putOpt("error_code", code);
                    // putOpt with a null value stores nothing, so a successful response carries no
                    // error_msg key.
                    extraInfo.putOpt("error_msg", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                promise.resolve(new Pair<>(result, extraInfo));
            }

            @Override
            public void onFailure(int code, String errorMsg, String serverMcc) {
                logger.e(TAG, "LegoV8LDSHolder requestGetData onResponseError: " + ssrDataApi + ", code=" + code + ", " + errorMsg);
                try {
                    extraInfo.putOpt("error_code", code);
                    extraInfo.putOpt("error_msg", errorMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                promise.resolve(new Pair<>(null, extraInfo));
            }

            @Override
            public void onException(Exception exception) {
                logger.e(TAG, "LegoV8LDSHolder requestGetData onFailure: " + ssrDataApi, exception);
                try {
                    // On an exception only error_msg is set; error_code stays absent.
                    extraInfo.putOpt("error_msg", exception != null ? exception.getMessage() : "request failed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                promise.resolve(new Pair<>(null, extraInfo));
            }
        }, null);
    }

    /**
     * Maps the cached task as pageId to cachedVersion, routerUrl to version (checked by
     * needUpgrade) and sourceTag to bundleHash; on a miss all are null but the lookup timestamp is
     * still kept.
     */
    private CacheResult readCache(boolean allowCacheParam, int cacheExpireDuration, LegoResultCallback callback, TaggedLogger logger) {
        Pair<Long, LegoPreloadTask> cacheRecord = LegoV8LoadManager.getInstance()
                .lookupCache(ssrPath, allowCacheParam, cacheExpireDuration, callback, forbidCompackage, logger);
        LegoPreloadTask parsed = cacheRecord.second;
        if (parsed != null) {
            return new CacheResult(cacheRecord.second, parsed.pageId, parsed.routerUrl, parsed.sourceTag, UnboxGuard.unboxLong(cacheRecord.first));
        }

        return new CacheResult(null, null, null, null, UnboxGuard.unboxLong(cacheRecord.first));
    }

    /**
     * Records the chosen version as bundleId and overwrites the token only when usage is true; an
     * empty version marks that no new bundle was taken. Each response path ends here, which also
     * resets the view.
     */
    protected void onSsrVersion(String version, boolean usage) {
        request.bundleId = version;
        request.isSsr = true;
        if (usage) {
            request.token = version;
        }
        resultCallback.ssrVersionTime = request.startTime = System.currentTimeMillis();
        notifyViewReset();
        if (callbackEnabled && callback2 != null) {
            callback2.accept(request);
        }
        logger.i(TAG, "onSSRVersion: " + version + ", reset=" + usage);
    }

    /**
     * Must be set before startLoad, since startLoad and the response handlers read callbackEnabled
     * when they run.
     */
    public void setCallback(boolean enabled, android.support.v4.util.Consumer<LegoPreloadInfo> callback) {
        callbackEnabled = enabled;
        callback2 = callback;
    }

    @Override
    public String getSsrApi() {
        return ssrPath;
    }

    /**
     * Runs synchronously through cache lookup, data requests, the config request and a possible
     * cached boot, and always returns true; results arrive later through the promise handlers.
     */
    @Override
    public boolean startLoad(JSONObject params) {
        logger.i(PROCESS_LOGGER_TAG, "start lds " + this.ssrPath);
        resultCallback.ldsStartTime = System.currentTimeMillis();
        String uniqueId = null;
        if (DebugRegistry.getInstance().hasDebugBridge()) {
            uniqueId = PerfReporter.newUniqueId();
            PerfReporter.reportStart(page, System.currentTimeMillis(), 0, uniqueId);
        }

        logger.i(PROCESS_LOGGER_TAG, "start cache param");
        boolean allowCacheFlag = false;
        int cacheExpireDuration = -1;
        List<String> ssrDataApis = null;

        // Cache and data-API options come from the page url query: lego_cache_enable=1 allows the
        // cache, cache_expire_duration defaults to -1, and lego_data_api is a comma list with
        // empty items dropped, so "a,,b" gives [a, b].
        String url = params.optString("url");
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            allowCacheFlag = UrlParamUtils.getIntParam(uri, "lego_cache_enable", 0) == 1;
            cacheExpireDuration = UrlParamUtils.getIntParam(uri, "cache_expire_duration", -1);
            final String ssrDataApiParam = UriParamGuard.getQueryParameterSafe(uri, "lego_data_api");
            if (!TextUtils.isEmpty(ssrDataApiParam)) {
                String[] ssrDataApiArray = SafeCalls.safeStringSplit(ssrDataApiParam, ",");
                if (ssrDataApiArray != null && ssrDataApiArray.length > 0) {
                    ssrDataApis = new ArrayList<>(ssrDataApiArray.length);
                    for (String api : ssrDataApiArray) {
                        if (!TextUtils.isEmpty(api)) {
                            ssrDataApis.add(api);
                        }
                    }
                }
            }
        }
        logger.i(PROCESS_LOGGER_TAG, "end cache param");
        resultCallback.cacheStartTime = System.currentTimeMillis();
        logger.i(PROCESS_LOGGER_TAG, "start readCache");
        this.resultCallback.cacheElapsedStart = SystemClock.elapsedRealtime();
        this.resultCallback.cacheReadStart = System.currentTimeMillis();
        final CacheResult cacheResult = this.readCache(allowCacheFlag, cacheExpireDuration, this.resultCallback, logger);
        this.resultCallback.cacheReadEnd = System.currentTimeMillis();
        logger.i(PROCESS_LOGGER_TAG, "end readCache");
        // If the cached bundle needs a newer app, the cache is cleared by reportError and every
        // snapshot field is reset, so the request carries no cached version and nothing boots from
        // cache.
        if (LegoDependency.getHost().needUpgrade(getContext(), cacheResult.version)) {
            reportError(SafeCalls.formatSafely("needUpgrade: %s < %s", LegoDependency.getHost().getVersionName(getContext()), cacheResult.version));
            cacheResult.cachedVersion = null;
            cacheResult.bundleHash = null;
            cacheResult.version = null;
            cacheResult.bundle = null;
            cacheResult.timestamp = 0;
        }

        // Taken from the original params, because fetchConfig removes this key only from its own
        // parameter map.
        JSONObject ssrIndexData = params.optJSONObject("lego_index_data");
        final long requestStartTime = SystemClock.elapsedRealtime();
        logger.i(PROCESS_LOGGER_TAG, "start getData");
        // At most three data APIs run at once; with five listed, only the first three are
        // requested.
        if (ssrDataApis != null && SafeCalls.safeListSize(ssrDataApis) > 0) {
            // 限定下并发接口个数
            if (SafeCalls.safeListSize(ssrDataApis) > 3) {
                ssrDataApis = ssrDataApis.subList(0, 3);
            }
            List<Promise> apiPromise = buildDataRequests(ssrDataApis, params, logger);
            Iterator<Promise> promiseIter = SafeCalls.safeListIterator(apiPromise);
            while (promiseIter.hasNext()) {
                // Each data response is sent as its own DATA_EVENT2 in whatever order they
                // complete.
                promiseIter.next().accept(result -> this.onDataResponse(result));
            }
        }
        logger.i(PROCESS_LOGGER_TAG, "end getData");
        logger.i(PROCESS_LOGGER_TAG, "start getConfig");
        resultCallback.configStartTime = System.currentTimeMillis();
        this.resultCallback.elapsedStart = SystemClock.elapsedRealtime();
        // callbackEnabled doubles as disableSsr. The config request is started before the cached
        // boot below, and both handlers share cacheResult with it.
        fetchConfig(ssrPath, params, callbackEnabled,
                cacheResult.cachedVersion, cacheResult.bundleHash, this.resultCallback, true, this.csPreloadKey, logger)
                .handle(
                        result -> this.onLdsResponse(requestStartTime, cacheResult, ssrIndexData, result),
                        errorInfo -> this.onLdsError(cacheResult, ssrIndexData, errorInfo)
                );
        logger.i(PROCESS_LOGGER_TAG, "end getConfig");
        logger.i(PROCESS_LOGGER_TAG, "start cache postprocessor");
        // Any exception in the cached boot is only printed, so startLoad still returns true and
        // the config response can still drive loading.
        try {
            if (cacheResult.bundle != null && !callbackEnabled) {
                logger.i(PROCESS_LOGGER_TAG, "start possible BUNDLE_READY_EVENT");
                final LegoPreloadTask bundle = cacheResult.bundle;
                // The request is pointed at the cached bundle before it is known to be usable, so
                // status and token reflect the cache even if the boot is skipped.
                if (bundle != null) {
                    bundle.isFallback = true;
                    this.request.url = bundle.url;
                    this.request.key = bundle.ssrLocalPath;
                    this.request.token = bundle.pageId;
                }
                if (bundle != null && LegoPreloadAbFlag.LEGO_LDS_CACHE_LOAD_ENABLE.isEnabled()) {
                    boolean isLoaded = bundle.isLoaded;
                    // Example: state 0, not loaded, not cached, expiry -1, cache flag off gives
                    // cacheEffectively false but cacheLoadableIgnoreEffective true, so the bundle
                    // still boots; the second value does not look at allowCacheFlag.
                    boolean cacheEffectively = (bundle.state != 0)
                            || (((!bundle.isCached) || (cacheExpireDuration >= 0)) && allowCacheFlag);
                    boolean cacheLoadableIgnoreEffective = (bundle.state == 1) || ((bundle.state == 0) && (!bundle.isLoaded) && ((!bundle.isCached) || (cacheExpireDuration >= 0)));
                    // status 1 for a non-zero state, 2 when caching is allowed and the bundle is
                    // uncached or has an expiry; otherwise status is left as it was.
                    if (bundle.state != 0) {
                        this.request.status = 1;
                    } else if ((!bundle.isCached || cacheExpireDuration >= 0) && allowCacheFlag) {
                        this.request.status = 2;
                    }
                    if (cacheLoadableIgnoreEffective) {
                        // Marks the bundle as booted locally so onLdsResponse will not boot it
                        // again unless it is already loaded.
                        usedLocalCache = true;
                        // 预拉查缓存进行ssr库加载/预备
                        if (bundle.ssrEngine != null) {
                            logger.i(TAG, "本地缓存直起，lib准备开始");
                            // Snapshot taken before the asynchronous lib preparation; if a force
                            // reset increments resetCount meanwhile, both handlers return without
                            // touching the state machine.
                            final int resetSnapshot = this.resetCount;
                            bundle.ssrEngine.getCombinedResult().handle(
                                    (res) -> {
                                        logger.i(TAG, "本地缓存直起，lib准备成功");
                                        if (resetSnapshot != this.resetCount) {
                                            logger.i(TAG, "异步lib ready，但是发生了force reset");
                                            return;
                                        }
                                        // retryCount 1 means a healthy lib, 4 an unhealthy or
                                        // failed one.
                                        this.request.retryCount = bundle.ssrEngine.isLoadHealthy() ? 1 : 4;
                                        // A true return from onEvent signals an error: the cache
                                        // is cleared and a toast reported; otherwise the page is
                                        // made visible.
                                        if (this.stateMachine.onEvent(LoadStateMachine.LoadEvent.BUNDLE_READY_EVENT, new LoadStateMachine.LoadRequest(bundle, ssrIndexData, (b) -> loadCachedBundle(requestStartTime, cacheResult, b)))) {
                                            LegoV8LoadManager.getInstance().clearCache(ssrPath);
                                            this.getReporter().showToast(null, getContext(), 101006, "bundle to vm fail, ssrPath: " + ssrPath);
                                        } else {
                                            notifyPageVisible();
                                        }
                                    },
                                    (e) -> {
                                        this.request.retryCount = 4;
                                        logger.i(TAG, "本地缓存直起，lib准备失败");
                                        if (resetSnapshot != this.resetCount) {
                                            logger.i(TAG, "异步lib ready，但是发生了force reset");
                                            return;
                                        }
                                        this.stateMachine.onEvent(LoadStateMachine.LoadEvent.BUNDLE_FAIL, true);
                                    }
                            );
                        } else {
                            // 无子包，跳过lib准备
                            this.request.retryCount = 1;
                            logger.i(TAG, "本地缓存直起，无子包，跳过lib准备");
                            if (this.stateMachine.onEvent(LoadStateMachine.LoadEvent.BUNDLE_READY_EVENT,
                                    new LoadStateMachine.LoadRequest(bundle, ssrIndexData, (b) -> loadCachedLib(requestStartTime, cacheResult, b)))) {
                                LegoV8LoadManager.getInstance().clearCache(ssrPath);
                                this.getReporter().showToast(null, getContext(), 101006, "bundle to vm fail, ssrPath: " + ssrPath);
                            } else {
                                notifyPageVisible();
                            }
                        }
                    } else if (!cacheEffectively) {
                        this.request.retryCount = 2;
                    } else if (isLoaded) {
                        this.request.retryCount = 3;
                    }
                }
                logger.i(PROCESS_LOGGER_TAG, "end possible BUNDLE_READY_EVENT");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.i(PROCESS_LOGGER_TAG, "end cache postprocessor");
        // endLdsTime marks the end of synchronous startup only; responses and the cached boot may
        // still be pending.
        this.resultCallback.endLdsTime = System.currentTimeMillis();
        logger.i(PROCESS_LOGGER_TAG, "end lds");
        if (DebugRegistry.getInstance().hasDebugBridge()) {
            // The reported duration is in fractional seconds, like the other reports.
            PerfReporter.reportSuccess(page, this.resultCallback.endLdsTime, (this.resultCallback.endLdsTime - this.resultCallback.ldsStartTime) / 1000.0F, new HashMap<>(), uniqueId);
        }
        return true;
    }

    /**
     * Loads the template using the cache timestamp from the lookup; any exception is printed and
     * null returned to the state machine.
     */
    private PreloadSession loadCachedLib(long startTime, CacheResult cacheResult, LegoPreloadTask bundle) {
        try {
            PreloadSession session = loadTemplate(bundle, this.page, this.ssrPath, startTime, cacheResult.timestamp, this.dataUrl, logger, this.resultCallback, true);
            return session;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends ssrPath, clears the stored cache for it and reports a toast; an empty message
     * becomes "unknown reason".
     */
    @Override
    protected void reportError(String errorMessage) {
        String errMsg = TextUtils.isEmpty(errorMessage) ? "unknown reason" : errorMessage;
        errMsg += " ssrPath=" + ssrPath;
        logger.e(TAG, errMsg);
        LegoV8LoadManager.getInstance().clearCache(ssrPath);
        getReporter().showToast(null, getContext(), 101003, errMsg);
    }

    /**
     * params is the Pair built in requestData, passed on unchanged.
     */
    private void onDataResponse(Object params) {
        logger.i(PROCESS_LOGGER_TAG, "start getData response");
        this.stateMachine.onEvent(LoadStateMachine.LoadEvent.DATA_EVENT2, params);
        logger.i(PROCESS_LOGGER_TAG, "end getData response");
    }

    /**
     * Acts only when the response has a result object; otherwise only timings and engine are set
     * and no state machine event is sent from here.
     */
    private void onLdsResponse(long startTime, CacheResult cacheResult, JSONObject ssrIndexData, Object params) {
        resultCallback.elapsedCost = SystemClock.elapsedRealtime() - resultCallback.elapsedStart;
        resultCallback.responseTime = System.currentTimeMillis();

        logger.i(PROCESS_LOGGER_TAG, "start lds response");
        logger.i(PROCESS_LOGGER_TAG, "start response read");

        this.request.engine = resultCallback;
        JSONObject json = (JSONObject) params;
        if (json != null && json.optJSONObject("result") != null) {
            // Milliseconds since startLoad began the data and config requests, passed along with
            // inline or downloaded bundles.
            int elapseTime = (int) (SystemClock.elapsedRealtime() - startTime);

            JSONObject jsonResult = json.optJSONObject("result");
            JSONObject clientGrayConfig = jsonResult.optJSONObject("clientGrayConfig");

            //versionMap处理
            JSONArray versionMapJSON = jsonResult.optJSONArray("versionMap");
            String versionMapBundle   = "";
            boolean hasVersionHit     = false;
            // kind 1 replaces the bundle with the matched one and drops data and bundleContent;
            // kind 2 reports a toast and returns before any event or version report; an exception
            // falls back to legoBundle.
            if(versionMapJSON != null && versionMapJSON.length() > 0) {
                try {
                    VersionMapMatcher.VersionMatchResult matchResult = VersionMapMatcher.matchVersion(versionMapJSON);

                    if (matchResult.kind == 1) {
                        versionMapBundle = matchResult.bundleName;
                        logger.i(TAG, "hit downgrade bundle:" + matchResult.bundleName);
                        hasVersionHit = true;
                    } else if (matchResult.kind == 2) {
                        String errorMsg = "downgrade version hit exception, versionMap:" + versionMapJSON.toString();
                        getReporter().showToast(null, getContext(), 101005, errorMsg);
                        return;
                    }
                } catch (Exception e) {
                    logger.i(TAG, "process versionMap exception:" + SafeCalls.safeExceptionMessage(e));
                    versionMapBundle = "";
                    hasVersionHit = false;
                }

            } else {
                versionMapBundle = "";
                hasVersionHit     = false;
            }

            // On a version hit ssrData and bundleContent are emptied, so the matched bundle is
            // always downloaded through the legoBundle branch.
            String legoBundle = !hasVersionHit ? jsonResult.optString("legoBundle") : versionMapBundle;
            JSONObject ssrData = hasVersionHit ? new JSONObject() : jsonResult.optJSONObject("data") != null ? jsonResult.optJSONObject("data") : new JSONObject();
            String bundleContent = hasVersionHit ? "" : jsonResult.optString("bundleContent");

            // Expires is 0 when absent and is passed to registerCacheResult for every bundle
            // registered below.
            long ldsExpire = jsonResult.optLong("Expires");
            boolean forceReset = jsonResult.optInt("forceReset") == 1;

            // isCached on the request holds the forceReset flag.
            request.isCached = forceReset;
            request.extraProps = ssrData;
            request.ssrApi = bundleContent;
            request.ssrTag = legoBundle;
            long cost = resultCallback.responseTime - resultCallback.configStartTime;
            logger.i(TAG, "startProcess.requestGetConfig: " + legoBundle + ", ssrData=" + (ssrData == null) + ", bundleContent.length=" + (bundleContent != null ? SafeCalls.safeStringLength(bundleContent) : null) + ", expire=" + ldsExpire + ", reset=" + forceReset + ", cost=" + cost);
            logger.i(PROCESS_LOGGER_TAG, "end response read");

            // A force reset invalidates pending cached-lib callbacks via resetCount, clears the
            // stored cache, and nulls cacheResult.bundle so the reuse branch is skipped and later
            // version reports pass usage true.
            if (forceReset) {
                logger.i(PROCESS_LOGGER_TAG, "start force reset");
                ++resetCount;
                logger.i(PROCESS_LOGGER_TAG, "start clearCache");
                LegoV8LoadManager.getInstance().clearCache(ssrPath);
                logger.i(PROCESS_LOGGER_TAG, "end clearCache");
                logger.i(PROCESS_LOGGER_TAG, "start RESET_EVENT");
                cacheResult.bundle = null;
                if (!callbackEnabled) {
                    this.stateMachine.onEvent(LoadStateMachine.LoadEvent.RESET_EVENT, true);
                }
                logger.i(PROCESS_LOGGER_TAG, "end RESET_EVENT");
                logger.i(PROCESS_LOGGER_TAG, "end force reset");
            }
            resultCallback.dataReadyTime = System.currentTimeMillis();
            logger.i(PROCESS_LOGGER_TAG, "start data ready");
            // DATA_GRAY is sent before DATA_EVENT, so the gray config is in place when the data
            // arrives.
            if (!callbackEnabled) {
                this.stateMachine.onEvent(LoadStateMachine.LoadEvent.DATA_GRAY, clientGrayConfig);
                this.stateMachine.onEvent(LoadStateMachine.LoadEvent.DATA_EVENT, ssrData);
            }
            logger.i(PROCESS_LOGGER_TAG, "end data ready");

            final Promise bundlePromise;
            resultCallback.bundleAcquireTime = System.currentTimeMillis();
            logger.i(PROCESS_LOGGER_TAG, "start bundle acquire");
            // Branches in priority order: inline bundleContent, then reuse of the cached bundle,
            // then download of legoBundle, else cache renewal with no new bundle; a version hit
            // skips the first two.
            if (!hasVersionHit && !TextUtils.isEmpty(bundleContent)) {
                // 有bundleContent，使用bundleContent重建bundle
                logger.i(TAG, "handleReset with bundleContent");
                bundlePromise = Promise.resolved(new LoadedResource(bundleContent, legoBundle, 6, elapseTime))
                        .map(this::convertResetBundle);
                bundlePromise.handle(
                        bundle -> onBundleUpdated(ldsExpire, forceReset, cacheResult, bundle),
                        err -> onBundleUpdateFail(forceReset, err)
                );
            } else if (!hasVersionHit && !forceReset && (cacheResult.bundle != null) && (cacheResult.bundle.isLoaded || !usedLocalCache)) {
                // 本地缓存存在且有效，直接使用

                final LegoPreloadTask bundle = cacheResult.bundle;
                // The page boots from the cached bundle and its pageId becomes the token.
                bundlePromise = Promise.resolved(new LoadedResource(bundle.ownerName, bundle.referrer, bundle.priority, bundle.maxRetry))
                        .map(this::convertLocalBundle);
                bundlePromise.accept(this::setCachedVersion);
                if (!TextUtils.isEmpty(legoBundle)) {
                    // The newer bundle is downloaded and registered only for later loads, and its
                    // version is reported with usage false so the token is not overwritten.
                    downloadBundle(legoBundle, false)
                            .map(this::convertCachedBundle)
                            .handle(
                                    result -> onCachedBundleDownloaded(ldsExpire, result),
                                    errorInfo -> onCachedBundleError(errorInfo)
                            );
                    logger.i(TAG, "本地缓存不续期， 仅当次使用: " + bundle.referrer);
                } else {
                    // No new bundle name: the cached bundle is re-registered with the new expiry.
                    bundlePromise.handle(
                            bundleData -> this.onCachedBundleReady(ldsExpire, bundleData),
                            errorInfo -> this.onBundleError(errorInfo)
                    );
                    logger.i(TAG, "本地缓存重新续期: " + bundle.referrer);
                }
            } else if (!TextUtils.isEmpty(legoBundle)) {
                bundlePromise = downloadBundle(legoBundle, false).map((data) -> convertBundle(data));
                bundlePromise.handle(
                        bundle -> onBundleDownloaded(ldsExpire, forceReset, cacheResult, bundle),
                        errorInfo -> onFallbackVersion(forceReset, errorInfo)
                );
            } else {
                // Renews the cached bundle's expiry if there is one; with the fix flag no BUNDLE
                // event follows, otherwise the rejected promise leads to BUNDLE_FAIL below.
                if (cacheResult.bundle != null) {
                    LegoV8LoadManager.getInstance().registerCacheResult(ssrPath, cacheResult.bundle, ldsExpire);
                }
                if (LegoPreloadAbFlag.LEGO_FIX_CACLE_DIRECT_LOAD.isEnabled()) {
                    bundlePromise = null;
                } else {
                    bundlePromise = Promise.rejected(null);
                }
                onSsrVersion("", forceReset);
                logger.i(TAG, "本地缓存续期");
            }

            logger.i(PROCESS_LOGGER_TAG, "end bundle acquire");
            logger.i(PROCESS_LOGGER_TAG, "start possible BUNDLE_READY_EVENT 2");
            // The same bundlePromise gets a second handler here, so caching and version reporting
            // above and the BUNDLE event here both run on its result.
            if (!callbackEnabled) {
                if (bundlePromise == null) {
                    logger.i(PROCESS_LOGGER_TAG, "无bundle更新，使用本地缓存");
                } else {
                    bundlePromise.handle(
                            bundleData -> onBundleReady(ssrIndexData, bundleData),
                            errorInfo -> onBundleFail(errorInfo)
                    );
                }
            }
            logger.i(PROCESS_LOGGER_TAG, "end possible BUNDLE_READY_EVENT 2");

            // Inline content without a bundle name was still used above, but is reported as an
            // inconsistent response.
            if (!TextUtils.isEmpty(bundleContent) && TextUtils.isEmpty(legoBundle)) {
                getReporter().showToast(null, getContext(), 101007, "bundleContent not null BUT bundleUrl is null, ssrPath: " + ssrPath);
            }
            logger.i(PROCESS_LOGGER_TAG, "end lds response");
        }
    }

    /**
     * Same loading as loadCachedLib; used as the loader when the cached bundle has an ssrEngine.
     */
    private PreloadSession loadCachedBundle(long startTime, CacheResult cacheResult, LegoPreloadTask bundle) {
        try {
            PreloadSession session = loadTemplate(bundle, this.page, this.ssrPath, startTime, cacheResult.timestamp, this.dataUrl, logger, this.resultCallback, true);
            return session;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Promise convertBundle(Object params) {
        return resultFromData((LoadedResource) params);
    }

    /**
     * usage is true on reset, on a cache miss or when the cached bundle is already loaded; a
     * cached, unloaded bundle without reset keeps the existing token.
     */
    private void onBundleUpdated(long expire, boolean reset, CacheResult cacheResult, Object params) {
        LegoPreloadTask bundle = (LegoPreloadTask) params;
        LegoV8LoadManager.getInstance().registerCacheResult(ssrPath, bundle, expire);
        onSsrVersion(bundle.pageId, reset || cacheResult.bundle == null || cacheResult.bundle.isLoaded);
    }

    private Promise convertResetBundle(Object params) {
        return resultFromData((LoadedResource) params);
    }

    private void onBundleUpdateFail(boolean reset, Object errorInfo) {
        onSsrVersion("", reset);
    }

    /**
     * Sends empty data so the state machine can proceed, then decides between downgrade and
     * BUNDLE_FAIL by the error type: only an Integer from requestConfig counts as an HTTP code.
     */
    private void onLdsError(CacheResult cacheResult, JSONObject ssrIndexData, Object errorInfo) {
        resultCallback.elapsedCost = SystemClock.elapsedRealtime() - resultCallback.elapsedStart;
        resultCallback.errorTime = System.currentTimeMillis();
        logger.i(PROCESS_LOGGER_TAG, "start lds error");
        if (!callbackEnabled) {
            // 填充空的ssrData
            this.stateMachine.onEvent(LoadStateMachine.LoadEvent.DATA_EVENT, new JSONObject());
            final boolean isHttpCode = (errorInfo instanceof Integer);
            if (isHttpCode) {
                // The HTTP code is looked up as a string key; unlisted codes report -1, and
                // nothing is reported when no map is configured.
                JSONObject codeMap = getErrorCodeMap();
                if (codeMap != null) {
                    int errorCode = codeMap.optInt(errorInfo.toString(), -1);
                    String errorMessage = "lds api fail: " + ssrPath + " http_code: " + errorInfo;
                    Map<String, String> tags = new HashMap<>();
                    SafeCalls.safeMapPut(tags, "url", this.page);
                    SafeCalls.safeMapPut(tags, "lego_ssr_api", this.ssrPath);
                    SafeCalls.safeMapPut(tags, "http_code", errorInfo.toString());
                    PLog.e(TAG, errorMessage);
                    LegoDependency.getHost().reportErrorDetail(
                            null, 100032, null,
                            errorCode, errorMessage, this.page,
                            errorMessage, tags, null, null, null
                    );
                }
            }
            // The downgrade bundle URL is formed from the configured domain and the encoded
            // ssrPath; two handlers on the same promise report the result and drive the state
            // machine.
            if (isHttpCode && isFaasDowngradeEnabled() && isDowngradeCode(UnboxGuard.unboxInteger((Integer) errorInfo))) {
                logger.i(PROCESS_LOGGER_TAG, "start lds downgrade");
                String downgradeCdnUrl = SafeCalls.formatSafely("https://%s/lgdownfs/default/%s.lego", getCdnDomain(), LegoV8LoadManager.encodeFileName(this.ssrPath));
                Promise downgradePromise = downloadBundle(downgradeCdnUrl, true)
                        .map(this::convertDowngradeBundle);
                Map<String, String> reportMap = new HashMap<>();
                SafeCalls.safeMapPut(reportMap, "lego_ssr_api", this.ssrPath);
                SafeCalls.safeMapPut(reportMap, "err_code", errorInfo.toString());
                SafeCalls.safeMapPut(reportMap, "cdn_url", downgradeCdnUrl);
                downgradePromise.handle(
                        bundle -> onDowngradeSuccess(reportMap, cacheResult, bundle),
                        errorInfo3 -> onDowngradeFailed(reportMap, errorInfo3)
                );
                downgradePromise.handle(
                        bundle -> onDowngradeBundleReady(ssrIndexData, bundle),
                        errorInfo2 -> onDowngradeBundleFail(errorInfo2)
                );
                logger.i(PROCESS_LOGGER_TAG, "end lds downgrade");
            } else {
                // No downgrade: the version is reported as empty without resetting the token, and
                // the bundle is marked failed.
                onSsrVersion("", false);
                this.stateMachine.onEvent(LoadStateMachine.LoadEvent.BUNDLE_FAIL, false);
            }
        }
        logger.e(TAG, "startProcess.requestGetConfig error");

        // The failure metric is reported on every error, including when callbackEnabled suppresses
        // the events.
        Map<String, String> tags = new HashMap<>();
        Map<String, Long> values = new HashMap<>();
        SafeCalls.safeMapPut(values, "le_v8_get_config_failed", 1L);
        SafeCalls.safeMapPut(tags, "lego_ssr_api", this.ssrPath);
        LegoDependency.getHost().reportCustomTrack(10278L, tags, null, values, null, null, null);
        logger.i(PROCESS_LOGGER_TAG, "end lds error");
        resultCallback.errorEndTime = System.currentTimeMillis();
    }

    /**
     * Download of legoBundle failed: report an empty version, keeping the reset flag.
     */
    private void onFallbackVersion(boolean reset, Object errorInfo) {
        onSsrVersion("", reset);
    }

    /**
     * rebuildFromCache is the loader here; a true return from onEvent means an error, so the cache
     * is cleared and a toast reported.
     */
    private void onBundleReady(JSONObject ssrIndexData, Object params) {
        logger.i(PROCESS_LOGGER_TAG, "start real BUNDLE_READY_EVENT");
        LegoPreloadTask bundle = (LegoPreloadTask) params;
        boolean errorReported = this.stateMachine.onEvent(LoadStateMachine.LoadEvent.BUNDLE_READY_EVENT, new LoadStateMachine.LoadRequest(bundle, ssrIndexData, this::rebuildFromCache));
        logger.i(PROCESS_LOGGER_TAG, "end real BUNDLE_READY_EVENT");
        if (errorReported) {
            LegoV8LoadManager.getInstance().clearCache(ssrPath);
            this.getReporter().showToast(null, getContext(), 101006, "bundle to vm fail, ssrPath: " + ssrPath);
        }
    }

    /**
     * Sends BUNDLE_FAIL with false, as on the other bundle failure paths.
     */
    private void onBundleFail(Object errorInfo) {
        stateMachine.onEvent(LoadStateMachine.LoadEvent.BUNDLE_FAIL, false);
    }

    /**
     * Same as onBundleUpdated, but for a downloaded bundle.
     */
    private void onBundleDownloaded(long expire, boolean reset, CacheResult cacheResult, Object params) {
        final LegoPreloadTask bundle = (LegoPreloadTask) params;
        LegoV8LoadManager.getInstance().registerCacheResult(ssrPath, bundle, expire);
        onSsrVersion(bundle.pageId, reset || cacheResult.bundle == null || cacheResult.bundle.isLoaded);
    }

    private Promise convertCachedBundle(Object params) {
        return resultFromData((LoadedResource) params);
    }

    /**
     * The cached bundle was reused with no new name, so it is re-registered and the version
     * reported as empty with usage false.
     */
    private void onCachedBundleReady(long expire, Object params) {
        LegoPreloadTask bundle = (LegoPreloadTask) params;
        LegoV8LoadManager.getInstance().registerCacheResult(ssrPath, bundle, expire);
        onSsrVersion("", false);
    }

    /**
     * The background download failed; the page keeps the cached bundle it is using.
     */
    private void onCachedBundleError(Object errorInfo) {
        onSsrVersion("", false);
    }

    private void onCachedBundleDownloaded(long expire, Object params) {
        final LegoPreloadTask bundle = (LegoPreloadTask) params;
        LegoV8LoadManager.getInstance().registerCacheResult(ssrPath, bundle, expire);
        onSsrVersion(bundle.pageId, false);
    }

    /**
     * Reuse path: the token becomes the cached bundle's pageId.
     */
    private void setCachedVersion(Object bundle) {
        request.token = ((LegoPreloadTask) bundle).pageId;
    }

    private Promise convertLocalBundle(Object params) {
        return resultFromData((LoadedResource) params);
    }

    private void onBundleError(Object errorInfo) {
        onSsrVersion("", false);
    }

    /**
     * Unlike the other converters, downgrade bundles go through toCacheResult with true.
     */
    private Promise convertDowngradeBundle(Object bundle) {
        return toCacheResult((LoadedResource) bundle, true);
    }

    /**
     * The reset flag is not passed because the error path has no force reset; usage depends only
     * on the cached bundle.
     */
    private void onDowngradeSuccess(Map<String, String> tags, CacheResult cacheResult, Object bundle) {
        SafeCalls.safeMapPut(tags, "status", "downgrade_success");
        LegoDependency.getHost().reportCustomTrack(91271L, tags, null, null, null, null, null);
        onSsrVersion(((LegoPreloadTask) bundle).pageId, (cacheResult.bundle == null || cacheResult.bundle.isLoaded));
    }

    /**
     * Reports the failure status on the shared tag map and an empty version; the matching
     * BUNDLE_FAIL comes from onDowngradeBundleFail.
     */
    private void onDowngradeFailed(Map<String, String> tags, Object errorInfo) {
        SafeCalls.safeMapPut(tags, "status", "downgrade_failed");
        LegoDependency.getHost().reportCustomTrack(91271L, tags, null, null, null, null, null);
        onSsrVersion("", false);
    }

    /**
     * Same event handling as onBundleReady, for the downgrade bundle.
     */
    private void onDowngradeBundleReady(JSONObject ssrIndexData, Object params) {
        logger.i(PROCESS_LOGGER_TAG, "start downgrade BUNDLE_READY_EVENT");
        final LegoPreloadTask bundle = (LegoPreloadTask) params;
        boolean errorReported = this.stateMachine.onEvent(LoadStateMachine.LoadEvent.BUNDLE_READY_EVENT, new LoadStateMachine.LoadRequest(bundle, ssrIndexData, this::rebuildFromCache));
        logger.i(PROCESS_LOGGER_TAG, "end downgrade BUNDLE_READY_EVENT");
        if (errorReported) {
            LegoV8LoadManager.getInstance().clearCache(ssrPath);
            this.getReporter().showToast(null, getContext(), 101006, "bundle to vm fail, ssrPath: " + ssrPath);
        }
    }

    private void onDowngradeBundleFail(Object errorInfo) {
        stateMachine.onEvent(LoadStateMachine.LoadEvent.BUNDLE_FAIL, false);
    }
}
