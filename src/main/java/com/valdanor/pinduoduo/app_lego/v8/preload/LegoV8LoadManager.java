/*
 * Finds, ranks and runs cached page bundles for the template engine. lookupCache parses a bundle
 * file from the local cache directory, optionally loads a remote copy through JsLoader, keeps the
 * one with the newer version, and marks it usable or not. That decision uses either a configured
 * version window or feature flags plus expiry times kept in SharedPreferences under
 * '<url>_appVersion', '<url>_expire' and '<url>_modify'. evalCachedTemplate then builds a
 * LegoContext from the chosen task, evaluates its template and fires the resource-load event.
 * Preload holders sit in a size-bounded map and a timer removes each one three minutes after its
 * put.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.lego.bundle.LegoSegmentReader;
import com.valdanor.pinduoduo.lego.bundle.M2BundleModel;
import com.valdanor.pinduoduo.lego.bundle.M2BundleReader;
import com.valdanor.pinduoduo.lego.debug.LegoDebugBridge;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.loader.JsLoader;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.service.LegoLoadOptions;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoResultCallback;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LegoV8LoadManager {

    /**
     * Shared by the singleton: registerCacheResult writes the three per-URL keys, getExpireTime
     * and getModifyTime read them, and clearCache removes them.
     */
    private static SharedPreferences prefs = LegoDependency.getHost().getTemplateCachePrefs();

    /**
     * The map keeps insertion order because accessOrder is false. When a put pushes the size past
     * maxCacheCount, the oldest inserted entry is evicted, not the least recently read one.
     * maxCacheCount is read at put time, after the constructor has set it. With a count of 0 a put
     * grows the map to 1, which is over the limit, so the new entry itself is evicted at once.
     */
    private Map<String, PreloadHolder> memoryCache = new LinkedHashMap<String, PreloadHolder>(16, 0.75f, false){
        @Override protected boolean removeEldestEntry(Map.Entry<String, PreloadHolder> eldest) {
            boolean needRemove = size() > maxCacheCount;
            if (needRemove) {
                PLog.i("LegoV8LoadManager", SafeCalls.formatSafely("preload cache: MAX_CACHE_COUNT=%d, count=%d, remove=%s",
                        maxCacheCount, size(), eldest.getKey()));
            }
            return needRemove;
        }
    };
    /**
     * Read once when the singleton is built; when true, getExpireTime and getModifyTime skip the
     * app-version check and return the stored values as they are.
     */
    private boolean clearAppVersionEnabled = LegoUtils.getAbFlag("ab_lego_android_clear_app_version_6610", false);

    /**
     * Each put schedules its own removal 180,000 ms (3 * 60 * 1000) later. At that moment
     * expirePreloadCache drops whatever holder sits under the key, unless removeMemoryCache or
     * eviction took it first.
     */
    public void putMemoryCache(String ssrApi, PreloadHolder holder) {
        NullSafeOps.safeMapPut(memoryCache, ssrApi, holder);
        LegoDependency.getHost().runDelayed("LegoV8LoadManager#clearPreloadCache", () -> expirePreloadCache(ssrApi), 3 * 60 * 1000);
    }

    /**
     * A caller that consumes a preload takes it out here, so the delayed expiry later finds
     * nothing to remove.
     */
    public PreloadHolder removeMemoryCache(String ssrApi) {
        return memoryCache.remove(ssrApi);
    }

    public PreloadHolder getMemoryCache(String ssrApi) {
        return (PreloadHolder) NullSafeOps.safeMapGet(memoryCache, ssrApi);
    }

    /**
     * Replaces '=' and '?' with '_', so '/p.html?a=1' becomes '/p.html_a_1'; lookupCache uses this
     * inside the remote bundle URL.
     */
    private static final Pattern equalsQueryPattern = Pattern.compile("[=\\?]");

    /**
     * Replaces every dot, so version '1.2.3' becomes '1_2_3' inside the per-version disable flag
     * key.
     */
    private static final Pattern dotPattern = Pattern.compile("[.]");

    private static String sanitizeQueryChars(String url) {
        return equalsQueryPattern.matcher(url).replaceAll("_");
    }

    private static String sanitizeDots(String url) {
        return dotPattern.matcher(url).replaceAll("_");
    }

    /**
     * Returns the stored expiry deadline for keyword, or 0 when none is stored. When the stored
     * app version differs from the running one, the expire and modify keys are removed first.
     * apply() updates the in-memory preferences at once, so the read at the end already sees 0.
     */
    private long getExpireTime(String keyword, String appVersion) {
        if (!clearAppVersionEnabled) {
            String systemVersion = LegoDependency.getHost().getVersionName(LegoDependency.getHost().getApplication());
            String preloadVersion = null;
            if (prefs.contains(keyword + "_" + "appVersion")) {
                preloadVersion = NullSafeOps.safeGetSharedString(
                        prefs, keyword + "_" + "appVersion", "");

                if (!NullSafeOps.safeStringEquals(preloadVersion, systemVersion)) {
                    // 系统版本不一致，清除exipre和modify数据并返回0
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(keyword + "_" + "expire");
                    editor.remove(keyword + "_" + "modify");
                    editor.apply();
                }
            }
        }

        return prefs.getLong(keyword + "_" + "expire", 0);
    }

    /**
     * Same version check as getExpireTime, but returns the stored modify time. That is 0 after a
     * version mismatch or when nothing was stored. Without an appVersion key nothing is cleared.
     */
    private long getModifyTime(String keyword) {
        if (!clearAppVersionEnabled) {
            String systemVersion = LegoDependency.getHost().getVersionName(LegoDependency.getHost().getApplication());
            String preloadVersion = null;
            if (prefs.contains(keyword + "_" + "appVersion")) {
                preloadVersion = NullSafeOps.safeGetSharedString(
                   prefs, keyword + "_" + "appVersion", "");
            }
            if (preloadVersion != null) {
                // 只在有preloadVersion的情况下执行清理
                if (!NullSafeOps.safeStringEquals(preloadVersion, systemVersion)) {
                    // 系统版本不一致，清除exipre和modify数据并返回0
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(keyword + "_" + "expire");
                    editor.remove(keyword + "_" + "modify");
                    editor.apply();
                }
            }

        }

        return prefs.getLong(keyword + "_" + "modify", 0);
    }

    /**
     * lookupCache passes the local file task as computed and the remote task as cached. When only
     * one exists, it is returned with its own pageId in url (file task) or in ssrLocalPath (remote
     * task), and the other field emptied. When both exist, the remote one wins only if its version
     * is strictly greater; a tie or a failed comparison such as a null pageId keeps the file task.
     * The passed objects are changed in place.
     */
    private LegoPreloadTask pickNewerBundle(LegoPreloadTask computed, LegoPreloadTask cached) {
        LegoPreloadTask chooseV8LoadManager = null;

        if (computed == null) {
            if (cached == null) {
                return null;
            }

            chooseV8LoadManager = cached;
            chooseV8LoadManager.url = "";
            chooseV8LoadManager.ssrLocalPath = chooseV8LoadManager.pageId;

            return chooseV8LoadManager;
        }
        if (cached == null) {
            chooseV8LoadManager = computed;
            chooseV8LoadManager.ssrLocalPath = "";
            chooseV8LoadManager.url = chooseV8LoadManager.pageId;

            return chooseV8LoadManager;
        }

        // Example: remote '1.10.0' against file '1.9.5' compares the segments '10' and '9'. The
        // longer segment is larger, so the remote task is chosen.
        try {
            if (compareVersion(cached.pageId, computed.pageId) > 0) {
                chooseV8LoadManager = cached;
            } else {
                chooseV8LoadManager = computed;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            chooseV8LoadManager = computed;
        }

        // With both present, the chosen task records both versions: ssrLocalPath gets the remote
        // pageId and url the file pageId, whichever task was picked.
        chooseV8LoadManager.ssrLocalPath = cached.pageId;
        chooseV8LoadManager.url = computed.pageId;
        return chooseV8LoadManager;
    }

    /**
     * Version window for booting from cache. blackList starts empty so lookupCache can loop over
     * it directly. A default instance has no minVersion, which sends lookupCache to its flag-based
     * path.
     */
    static class CacheBootConfig {
        String minVersion;
        String maxVersion;
        String[] blackList = new String[0];
    }

    /**
     * Returns an empty config when host config 'lego_disable_boot_from_cache<key>' is 'true'.
     * Otherwise it parses 'lego_cache_enable.<key>' and returns the result if it has a minVersion.
     * Parse errors are logged and count as no config.
     */
    private CacheBootConfig loadCacheBootConfig(String cacheKey) {
        if (NullSafeOps.safeStringEquals("true", LegoDependency.getHost().getConfig("lego_disable_boot_from_cache" + cacheKey, "false"))) {
            LegoLog.info(TAG, "boot from cache is disabled by ab", cacheKey);
            return new CacheBootConfig();
        }

        String abConfigJson = LegoDependency.getHost().getConfig("lego_cache_enable." + cacheKey, "");
        LegoLog.info(TAG, "lego.ab.cache_boot_config = " + abConfigJson);

        CacheBootConfig abConfig = null;
        if (!TextUtils.isEmpty(abConfigJson)){
            try {
                abConfig = parseCacheBootConfig(abConfigJson);
            } catch (Exception e) {
                e.printStackTrace();
                LegoLog.error(TAG, "lego.cache_boot_config to json error", e);
            }
        }
        if (abConfig != null && !TextUtils.isEmpty(abConfig.minVersion)) {
            return abConfig;
        }

        String volantisJson = LegoDependency.getHost().getConfig("lego_cache_enable." + cacheKey, "");
        LegoLog.info(TAG, "lego.volantis.cache_boot_config = " + volantisJson);

        CacheBootConfig volantisConfig = null;
        if (!TextUtils.isEmpty(volantisJson)) {
            try {
                volantisConfig = parseCacheBootConfig(volantisJson);
            } catch (Exception e) {
                e.printStackTrace();
                LegoLog.error(TAG, "lego.cache_boot_config to json error", e);
            }
        }
        if (volantisConfig != null && !TextUtils.isEmpty(volantisConfig.minVersion)) {
            // Reached only when the earlier parse had no minVersion: the window comes from this
            // parse and the blackList from the earlier one, if that one parsed.
            if (abConfig != null) {
                volantisConfig.blackList = abConfig.blackList;
            }
            return volantisConfig;
        }

        LegoLog.info(TAG, "fetch lego.cache_boot_config fail, return default config");
        return new CacheBootConfig();
    }

    /**
     * Each bound prefers the short key, then the template-prefixed one, else null. A missing or
     * empty minVersion later counts as no window. Malformed JSON throws JSONException, which the
     * caller logs.
     */
    private CacheBootConfig parseCacheBootConfig(String cacheBootConfigJson) throws JSONException {
        JSONObject obj = new JSONObject(cacheBootConfigJson);
        CacheBootConfig config = new CacheBootConfig();
        config.minVersion = obj.optString("minVersion", obj.optString("minTemplateVersion", null));
        config.maxVersion = obj.optString("maxVersion", obj.optString("maxTemplateVersion", null));
        config.blackList = LegoUtils.jsonArrayToStrings(obj.optJSONArray("blackList"));
        return config;
    }

    /**
     * Replaces '/', '?', '=' and '&' with '_' for cache file names and config keys, so
     * '/shop/item?id=7&x=1' becomes '_shop_item_id_7_x_1'.
     */
    private static final Pattern queryDelimPattern = Pattern.compile("[/?=&]");

    /**
     * A null or empty URL gives false without parsing; otherwise the 'recordPerformance' query
     * parameter decides.
     */
    private static boolean isRecordPerformance(String liveloadUrl) {
        if (!TextUtils.isEmpty(liveloadUrl)) {
            return UrlParamUtils.getBooleanParam(Uri.parse(liveloadUrl), "recordPerformance");
        } else {
            return false;
        }

    }

    /**
     * Asks the host for an override file path for path and returns that file's modification time
     * in ms. Returns -1 when there is no path or any step throws. File.lastModified itself returns
     * 0 for a file that does not exist.
     */
    private static long getFileLastModified(String path) {
        String filePath = null;
        try {
            filePath = LegoDependency.getHost().getTemplateCacheOverride(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(filePath)) return -1;
        long result = -1;
        try {
            File file = new File(filePath);
            result = file.lastModified();
            LegoLog.debug(TAG, String.format("file: %s, last update time: %d", path, result));
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    /**
     * Stores the running app version, offset as the expiry value and the current local time as the
     * modify time under liveloadUrl. It then writes task.ownerName to the bundle file
     * asynchronously; lookupCache later reads that file under the same key and parses it with
     * parseBundle. Keeping the app version lets getExpireTime and getModifyTime discard the times
     * after an app update.
     */
    public void registerCacheResult(String liveloadUrl, LegoPreloadTask task, long offset) {
        PLog.i(TAG, "registerCacheResultB: " + liveloadUrl);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(liveloadUrl + "_" + "appVersion", LegoDependency.getHost().getVersionName(LegoDependency.getHost().getApplication()));
        editor.putLong(liveloadUrl + "_" + "expire", offset);
        editor.putLong(liveloadUrl + "_" + "modify", LegoDependency.getHost().getLocalTime());
        editor.apply();
        scheduleWriteFile(liveloadUrl, task.ownerName);
    }

    /**
     * Returns at once; the write runs on the host IO executor, so a read made right after may not
     * see it yet.
     */
    private static void scheduleWriteFile(String key, String content) {
        LegoDependency.getHost().runIo("LegoV8LoadManager#scheduleWriteFile", () -> writeFileSync(key, content));
    }
    /**
     * Also asynchronous: the file can still exist for a while after clearCache returns.
     */
    private static void scheduleDeleteFile(String key) {
        LegoDependency.getHost().runIo("LegoV8LoadManager#scheduleDeleteFile", () -> deleteFileSync(key));
    }

    private static void deleteFileSync(String key) {
        deleteFile(key);
    }

    private static void writeFileSync(String key, String content) {
        writeFile(key, content);
    }

    /**
     * Runs from the timer set in putMemoryCache. The containsKey check makes it do nothing when
     * the holder was already taken or evicted.
     */
    private void expirePreloadCache(String ssrApi) {
        if (memoryCache.containsKey(ssrApi)) {
            PLog.i(TAG, "preload结果超过3分钟没有使用, 清理, lego_ssr_api=" + ((PreloadHolder) NullSafeOps.safeMapGet(memoryCache, ssrApi)).getSsrApi());
            memoryCache.remove(ssrApi);
        }
    }

    /**
     * Drops every trace of the bundle for liveloadUrl: the pending boot cache entry, the three
     * preference keys and, asynchronously, the file.
     */
    public void clearCache(String liveloadUrl) {
        bootCache.remove(liveloadUrl);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(liveloadUrl + "_" + "appVersion");
        editor.remove(liveloadUrl + "_" + "expire");
        editor.remove(liveloadUrl + "_" + "modify");
        editor.apply();

        scheduleDeleteFile(liveloadUrl);
        PLog.i(TAG, "clearCache");
    }
    private static final String TAG = "LegoV8LoadManager";
    /**
     * Cap for memoryCache from host config 'lego.v8_preload_cache_count', default 12. A
     * non-numeric value also gives 12.
     */
    private final int maxCacheCount;

    /**
     * Holds the task parsed from disk for a URL only between the file read and its use in the same
     * lookupCache call. lookupCache removes the entry right after reading it, so each call parses
     * the file again.
     */
    private Map<String, LegoPreloadTask> bootCache = new HashMap<>();

    /**
     * Private: the single instance comes from SingletonHolder.
     */
    private LegoV8LoadManager() {
        int cacheCount;
        try {
            cacheCount = Integer.parseInt(LegoDependency.getHost().getConfig("lego.v8_preload_cache_count", "12"));
        } catch (Exception e1) {
            e1.printStackTrace();
            cacheCount = 12;
        }
        maxCacheCount = cacheCount;
    }

    /**
     * Returns the remote load time in ms and the chosen task, or (0, null) when a per-URL flag
     * turns lookup off. It parses the local file, loads the remote bundle unless useStripped,
     * keeps the newer one and deletes the local file if it lost. It then sets state, expireTime
     * and isLoaded from a configured version window or from flags and expiry deadlines. Start
     * times for each phase go into resultCallback.
     */
    public Pair<Long, LegoPreloadTask> lookupCache(String liveloadUrl, boolean hasFitTemplate, int expire, final LegoResultCallback resultCallback, boolean useStripped, final TaggedLogger logger) {
        if (LegoUtils.getAbFlagWithPrefix("ab_lego_android_disable_lds_cache_6900", false, liveloadUrl)) {
            logger.info("lego_load_process", "跳过本地缓存查找");
            return new Pair<>(0L, null);
        }

        resultCallback.fileLookupStart = System.currentTimeMillis();
        logger.info("lego_load_process", "start file cache lookup");
        // The file is read only when no entry is pending. A parsed task with an empty pageId is
        // discarded, like one rejected by blockLdsM1Cache.
        if (!bootCache.containsKey(liveloadUrl)) {
            if (fileExists(liveloadUrl)) {
                long start = System.currentTimeMillis();
                logger.info("lego_load_process", "start read file");
                String fileCacheContent = readCacheFile(liveloadUrl, "").first;
                logger.info("lego_load_process", "end read file");
                LegoPreloadTask task = parseBundle(fileCacheContent, "from_persistent_cache", 4, (int) (System.currentTimeMillis() - start), liveloadUrl, useStripped, false, false, logger);
                LegoPreloadTask fileTask = blockLdsM1Cache(task);

                if (fileTask != null) {
                    if (TextUtils.isEmpty(fileTask.pageId)) {
                        fileTask = null;
                    }
                }
                NullSafeOps.safeMapPut(bootCache, liveloadUrl, fileTask);
            }
        }

        logger.info("lego_load_process", "start memory cache lookup");
        LegoPreloadTask fileCachedTask = (LegoPreloadTask) NullSafeOps.safeMapGet(bootCache, liveloadUrl);
        bootCache.remove(liveloadUrl);

        // Resets the fields that the comparison below fills in. Priority 4 matches the priority
        // given when the file was parsed.
        if (fileCachedTask != null) {
            fileCachedTask.isLoaded = false;
            fileCachedTask.state = 0;
            fileCachedTask.expireTime = -1;
            fileCachedTask.url = "";
            fileCachedTask.ssrLocalPath = "";
            fileCachedTask.priority = 4;
        }
        logger.info("lego_load_process", "end memory cache lookup");

        logger.info("lego_load_process", "end file cache lookup");

        resultCallback.memoryLookupStart = System.currentTimeMillis();
        resultCallback.vitaLookupStart = System.currentTimeMillis();
        logger.info("lego_load_process", "start vita cache lookup");
        final LegoPreloadTask[] vitaCacheResult = new LegoPreloadTask[1];
        String cacheUrl = "https://" + getVitaHost() + sanitizeQueryChars(liveloadUrl) + ".lego";
        long previousTime = System.currentTimeMillis();
        // The result is read right after loadScript returns, so only a result delivered before
        // then takes part in the comparison. onError and empty content leave it null.
        if (!useStripped) {
            new JsLoader(LegoDependency.getHost().getApplication(), cacheUrl, -1).loadScript(new JsLoader.LoadListener() {
                @Override
                public void onSuccess(String content, String md5, int loadType, int retryTimes) {
                    if (TextUtils.isEmpty(content)) {
                        vitaCacheResult[0] = null;
                    } else {
                        vitaCacheResult[0] = blockLdsM1Cache(parseBundle(content, md5, 5, retryTimes, liveloadUrl, false, false, false, logger));
                    }
                    PLog.i(TAG, "getCacheVersionB: " + (vitaCacheResult[0] == null ? "null" : vitaCacheResult[0]));
                }

                @Override
                public void onError(String errorMessage, int loadType, int retryTimes, Exception exception) {

                }
            });

        }
        // Covers the remote load only and becomes the first element of the returned pair. It is
        // close to 0 when useStripped skips the load.
        long lookupVitaLegoCacheCost = System.currentTimeMillis() - previousTime;
        LegoLog.info(TAG, "vita read cost: " + lookupVitaLegoCacheCost);
        logger.info("lego_load_process", "end vita cache lookup");

        resultCallback.comparisonStart = System.currentTimeMillis();
        logger.info("lego_load_process", "start cache comparison");
        LegoPreloadTask chooseV8LoadManager = pickNewerBundle(fileCachedTask, vitaCacheResult[0]);
        if (chooseV8LoadManager != null) {
            String cacheVersion = chooseV8LoadManager.pageId;
            // The chosen version differs from the local file's only when the remote bundle won.
            // The local file and its preference keys are then deleted.
            if (fileCachedTask != null && !NullSafeOps.safeStringEquals(cacheVersion, fileCachedTask.pageId)) {
                logger.info(TAG, "如果本地缓存不比组件包新，删除本地缓存, ssrPath=" + liveloadUrl);
                clearCache(liveloadUrl);
            }
            String cacheKey = encodeFileName(liveloadUrl);
            CacheBootConfig config = loadCacheBootConfig(cacheKey);
            logger.i(TAG, "%s = %s, cache version=%s", cacheKey, config.minVersion, cacheVersion);
            // Version-window path. a and b start at -1, so a failed min comparison disables the
            // cache, while a missing or failed max comparison imposes no upper bound. Example:
            // window 1.2 to 1.5 with cache 1.3 gives a > 0 and b < 0, so the cache is enabled with
            // state 1 and isLoaded false. A blacklisted or out-of-window version gets state -1 and
            // isLoaded true.
            if (!TextUtils.isEmpty(config.minVersion)) {
                int a = -1, b = -1;
                try {
                    a = compareVersion(cacheVersion, config.minVersion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(config.maxVersion)) {
                    try {
                        b = compareVersion(cacheVersion, config.maxVersion);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                boolean dislike = false;
                for (String v : config.blackList) {
                    if (NullSafeOps.safeStringEquals(v, cacheVersion)) {
                        dislike = true;
                        break;
                    }
                }

                long currentFileLastModified;
                // Age source: the stored modify time when the local file won, otherwise the
                // modification time of the host override file for the remote URL.
                if (fileCachedTask != null && NullSafeOps.safeStringEquals(cacheVersion, fileCachedTask.pageId)) {
                    currentFileLastModified = getModifyTime(liveloadUrl);
                } else {
                    currentFileLastModified = getFileLastModified(cacheUrl);

                }

                // Age in whole seconds. With a stored modify time of 0, the age equals the current
                // epoch time in seconds.
                long expireTime = (System.currentTimeMillis() - currentFileLastModified) / 1000;
                boolean cacheEnable = a >= 0 && b <= 0 && !dislike;
                int cacheState = cacheEnable ? 1 : -1;
                chooseV8LoadManager.state = cacheState;
                chooseV8LoadManager.expireTime = expireTime;
                chooseV8LoadManager.isLoaded = cacheState == -1;
            } else {
                // Flag path. forceExpireTime stays 0 unless caching is enabled, so then any local
                // time at or past 0 sets isLoaded. The condition reads hasFitTemplate || (enable
                // flag && !disable flag), since && binds tighter than ||.
                String flagKey = SafeCalls.formatSafely("lego_cache_enable%s", encodeFileName(liveloadUrl));
                // Per-version key: URL '/p' and version '1.2' give 'lego_cache_disable_p_1_2'.
                String disableFlagKey = SafeCalls.formatSafely("lego_cache_disable%s_%s", encodeFileName(liveloadUrl), sanitizeDots(cacheVersion));
                long forceExpireTime = 0;
                if (hasFitTemplate || LegoPreloadAbFlag.getFlag(flagKey, false) && !LegoPreloadAbFlag.getFlag(disableFlagKey, false)) {
                    long currentFileLastModified;
                    if (fileCachedTask != null && NullSafeOps.safeStringEquals(cacheVersion, fileCachedTask.pageId)) {
                        // The local file's deadline is its stored expire value. The remote file's
                        // deadline is its modification time plus
                        // 'lego.lego_comcache_expire_period', by default 7 days = 604,800,000 ms.
                        currentFileLastModified = getExpireTime(liveloadUrl, cacheVersion);
                    } else {
                        currentFileLastModified = getFileLastModified(cacheUrl) + SafeCalls.parseLongSafely(LegoDependency.getHost().getConfig("lego.lego_comcache_expire_period", String.valueOf(TimeUnit.DAYS.toMillis(7))));
                    }

                    // A non-negative expire caps the deadline at the modify time plus expire ms.
                    // Modify 1,000,000 and expire 60,000 give at most 1,060,000; with no stored
                    // modify time the cap is expire itself.
                    if (expire >= 0) {
                        currentFileLastModified = Math.min(currentFileLastModified, getModifyTime(liveloadUrl) + expire);
                    }
                    forceExpireTime = currentFileLastModified;
                }
                if (LegoDependency.getHost().getLocalTime() >= forceExpireTime) {
                    chooseV8LoadManager.isLoaded = true;
                }
            }
        }
        logger.info("lego_load_process", "end cache comparison");
        return new Pair<>(lookupVitaLegoCacheCost, chooseV8LoadManager);
    }

    public static LegoV8LoadManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Compares dot-separated versions segment by segment. A longer segment is larger; equal
     * lengths fall back to String.compareTo, which is numeric order for plain digits. If all
     * shared segments match, the version with more segments is larger: '1.2' vs '1.2.0' gives 2 -
     * 3 = -1. Callers use only the sign. Null input throws.
     */
    private static int compareVersion(String versionA, String versionB) throws Exception {
        if (versionA == null || versionB == null) {
            throw new Exception("compareVersion error:illegal params.");
        }

        String[] aSplit = versionA.split("\\.");
        String[] bSplit = versionB.split("\\.");
        int minLen = Math.min(aSplit.length, bSplit.length);

        int diff = 0;
        for (int i = 0; i < minLen; ++i) {
            diff = aSplit[i].length() - bSplit[i].length();
            if (diff != 0) {
                //已取得大小
                break;
            }

            diff = aSplit[i].compareTo(bSplit[i]);
            if (diff != 0) {
                //已取得大小
                break;
            }
        }

        return diff == 0 ? aSplit.length - bSplit.length : diff;
    }

    /**
     * Class initialization runs once, on the first getInstance call, and the JVM makes that
     * one-time creation thread-safe.
     */
    private static class SingletonHolder {
        private static final LegoV8LoadManager instance = new LegoV8LoadManager();
    }

    /**
     * Builds a fresh LegoContext for the chosen task and evaluates its template. Debug builds may
     * turn on CPU tracing from the debug bridge or from a 'recordPerformance' flag on the liveload
     * URL. With updateState, state 1 maps to pageState 2 and any other state to 1. Returns a
     * PreloadSession with the context, parsed root and task; exceptions outside the router URL
     * parsing reach the caller.
     */
    public static PreloadSession evalCachedTemplate(Context context, LegoPreloadTask chooseV8LoadManager, String routerUrl, long lookupVitaLegoCacheCost, long start, long end, String from, final TaggedLogger logger, final LegoResultCallback resultCallback, boolean updateState) throws Exception {
        long vmStartElapsed = SystemClock.elapsedRealtime();
        resultCallback.vmInitStart = System.currentTimeMillis();
        logger.info("lego_load_process", "start vm init");
        LegoContext scriptEngine = LegoContext.createBuilder(context).build();
        scriptEngine.initExpression();

        if (LegoDependency.getHost().isDebugEnabled()) {
            if (scriptEngine.getScriptEngine() != null) {
                LegoDebugBridge bridge = DebugRegistry.getInstance().getDebugBridge();
                if (bridge != null) {
                    scriptEngine.getScriptEngine().state.tracer.recording = bridge.isUseCPUProfile();
                }
            }

            String path = chooseV8LoadManager.ssrData;
            LegoDebugBridge debugBridge = DebugRegistry.getInstance().getDebugBridge();
            if (debugBridge != null) {
                JSONObject liveloadInfo = debugBridge.getLiveloadInfo(path);
                if (liveloadInfo != null && isRecordPerformance(liveloadInfo.optString("url")) && scriptEngine.getScriptEngine() != null) {
                    LegoLog.info(TAG, "set record profile, ssrPath:" + path);
                    scriptEngine.getScriptEngine().state.tracer.recording = true;
                }
            }
        }
        scriptEngine.setLastRouteUrl(from);
        scriptEngine.setProperty("routerUrl", routerUrl);
        scriptEngine.setTrace(chooseV8LoadManager.pageId, chooseV8LoadManager.sourceTag);
        if (updateState) {
            resultCallback.pageState = chooseV8LoadManager.state == 1 ? 2 : 1;
            resultCallback.expireTime = chooseV8LoadManager.expireTime;
        }

        // The router URL supplies the loading indicator ('rp' query, default true) and the
        // lego_ssr_api fallback cache key. If parsing throws, url stays null.
        String url = null;
        try {
            LegoLoadOptions options = new LegoLoadOptions();
            Uri uri = Uri.parse(routerUrl);
            options.setShowLoading(uri.getBooleanQueryParameter("rp", true));
            scriptEngine.setServiceConfig(options);
            url = uri.getQueryParameter("lego_ssr_api");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // For M2 bundles, parseBundle set isAborted from bundleModel.enabled.
        scriptEngine.getScriptEngine().state.setSkipExecute(chooseV8LoadManager.isAborted);
        scriptEngine.setRootComponent(chooseV8LoadManager.extraParams);
        scriptEngine.setPageType(chooseV8LoadManager.isFallback ? 1 : 0);
        resultCallback.mainTaskTime = lookupVitaLegoCacheCost;
        resultCallback.preTaskTime = start;
        resultCallback.getConfigTime = end;
        scriptEngine.resultCallback = resultCallback;
        logger.info("lego_load_process", "start handle libs");
        scriptEngine.setComponentRegistry(chooseV8LoadManager.ssrEngine);
        logger.info("lego_load_process", "end handle libs");

        scriptEngine.getErrorHandler().trackEvent(
                chooseV8LoadManager.referrer,
                chooseV8LoadManager.priority,
                chooseV8LoadManager.pageId,
                chooseV8LoadManager.url
        );
        scriptEngine.setLogger(logger);

        // The task's ssrData wins as cache key; the query value is used only when ssrData is
        // empty.
        if (!TextUtils.isEmpty(chooseV8LoadManager.ssrData)) {
            scriptEngine.setCacheKey(chooseV8LoadManager.ssrData);
        } else if (!TextUtils.isEmpty(url)){
            scriptEngine.setCacheKey(url);
        }

        logger.info("lego_load_process", "end vm init");
        resultCallback.vmInitEnd = System.currentTimeMillis();
        resultCallback.vmStartElapsed = vmStartElapsed;
        logger.info("lego_load_process", "start template eval");
        long evalStartElapsed = SystemClock.elapsedRealtime();
        // elParseCost covers this evaluation. renderCost is measured from evalEndElapsed through
        // the onResLoad step.
        Parser.Node root = (Parser.Node) scriptEngine.getScriptEngine().evaluateWithTiming(chooseV8LoadManager.routeUrl, scriptEngine, resultCallback);
        resultCallback.elParseCost = SystemClock.elapsedRealtime() - evalStartElapsed;
        logger.info("lego_load_process", "end template eval");
        resultCallback.evalEndElapsed = SystemClock.elapsedRealtime();
        resultCallback.resLoadStart = System.currentTimeMillis();
        logger.info("lego_load_process", "start onResLoad");
        // When the root is a list of at least two elements, the second one is evaluated with an
        // empty JSON object before event 1 is dispatched.
        if (root.type == Parser.Node.TYPE_LIST && root.listValue != null && root.listValue.size() > 1) {
            scriptEngine.getScriptEngine().evaluateNodeWithJson(root.listValue.get(1), new JSONObject());
        }
        resultCallback.onResLoadEndElapsed = SystemClock.elapsedRealtime();
        scriptEngine.dispatchEvent(1);
        PLog.i(TAG, "handleCacheResult, execute event: onResLoad, 1");

        logger.info("lego_load_process", "end onResLoad");
        resultCallback.resLoadEnd = System.currentTimeMillis();
        resultCallback.renderCost = SystemClock.elapsedRealtime() - resultCallback.evalEndElapsed;
        return new PreloadSession(scriptEngine, root, chooseV8LoadManager);
    }

    /**
     * A non-empty ssrPath is URL-decoded and returned, after an error report when LegoUtils flags
     * it as percent-encoded. Otherwise the API path is built from the liveload path:
     * '/shop/item.html' gives '/api/shop/item/ssr'. 'item.html' first gets a leading slash, giving
     * '/api/item/ssr'. Every '.html' occurrence is removed.
     */
    public static String resolveSsrApi(String liveloadPath, String ssrPath) {
        if (!TextUtils.isEmpty(ssrPath)) {
            if (LegoUtils.isPercentValue(ssrPath)) {
                LegoLog.error(TAG, "ssrPath multi encode: " + ssrPath);
                LegoUtils.reportSsrEncodeError(101101, liveloadPath, ssrPath);
            }
            return Uri.decode(ssrPath);
        } else {
            String pathName = Uri.parse(liveloadPath).getPath().replace(".html", "");
            return "/api" + (!pathName.startsWith("/") ? "/" + pathName : pathName) + "/ssr";
        }
    }

    /**
     * M2-prefixed content goes through M2BundleReader. Other content is split into segments: 0
     * version, 1 template, 2 ssrData, 3 ssrPath, 4 pageId, and 6 a ';'-separated list whose items
     * 1 and 2 become pageData and ssrApi. Segment 5 is not read, and fewer than two segments gives
     * null. Any Throwable, OutOfMemoryError included, is logged and gives null. The finally block
     * logs the end in every case.
     */
    public static LegoPreloadTask parseBundle(String content, String version, int priority, int retryCount, String liveloadUrl, boolean useStripped, boolean ignoreEnable, boolean ignoreDisable, final TaggedLogger logger) {
        logger.info("lego_load_process", "start bundle parse");

        try {
            // M2格式
            if(M2BundleReader.hasM2Prefix(content)) {
                M2BundleModel bundleModel = M2BundleReader.parse(content);
                // A failed M2 parse returns null without trying the segment format.
                if(bundleModel != null) {
                    LegoPreloadTask bootV8LoadManager = new LegoPreloadTask(bundleModel.name, "", null, null, bundleModel.version, bundleModel.checksum, bundleModel.path, version, priority, retryCount, content, true, bundleModel.content, bundleModel.fileType, liveloadUrl, useStripped, ignoreEnable, ignoreDisable, logger);
                    bootV8LoadManager.isAborted = bundleModel.enabled;
                    bootV8LoadManager.extraParams = bundleModel.signature;
                    return bootV8LoadManager;
                } else {
                    logger.error(TAG, "m2 bundle parse failed");
                }
                return null;
            }

            List<String> stringList = LegoSegmentReader.getInstance().split(content);
            LegoLog.info(TAG, "stringList.size %s", stringList != null ? stringList.size() : null);
            if (stringList.size() < 2) {
                return null;
            }
            String version2 = stringList.get(0);
            String templateStr = stringList.get(1);
            String ssrData = null;
            if (stringList.size() >= 3) {
                ssrData = stringList.get(2);
            }
            String ssrPath = null;
            if (stringList.size() >= 4) {
                ssrPath = stringList.get(3);
            }
            String pageId = "";
            if (stringList.size() > 4) {
                pageId = stringList.get(4);
            }
            String lego_ssr_api = null;
            if (stringList.size() > 6) {
                lego_ssr_api = stringList.get(6);
            }


            // Example: segment 6 'x;page;/api/p' gives pageData 'page' and ssrApi '/api/p'. With a
            // single item both stay empty.
            String[] params = null;
            if (stringList.size() > 6) {
                params = lego_ssr_api.split(";");
            }

            String pageData = "";
            if (params != null && params.length > 1) {
                pageData = params[1];
            }
            String ssrApi = "";
            if (params != null && params.length > 2) { 
                ssrApi = params[2];
            }

            LegoLog.info(TAG, "LegoV8LoadManager.from templateStr.length = %s", templateStr != null ? templateStr.length() : templateStr);
            // An empty template is only logged, with at most the first 1000 characters of the
            // content, and the task is still built.
            if (templateStr == null || templateStr.length() == 0) {
                LegoLog.info(TAG, "invalid templateStr, origin content start with: %s", content != null ? content.substring(0, Math.min(content.length(), 1000)) : null);
            }
            LegoPreloadTask bootV8LoadManager = new LegoPreloadTask(templateStr, version2, ssrData, ssrPath, pageId, pageData, ssrApi, version, priority, retryCount, content, false, null, null, null, useStripped, false, ignoreDisable, logger);
            return bootV8LoadManager;
        } catch (Throwable e1) {
            e1.printStackTrace();
            if (e1 instanceof OutOfMemoryError) {
                logger.info("lego_load_process", "bundle parse fail: oom, " + NullSafeOps.safeThrowableMessage(e1));
            } else {
                logger.info("lego_load_process", "bundle parse fail: " + NullSafeOps.safeThrowableMessage(e1));
            }
        } finally {
            logger.info("lego_load_process", "end bundle parse");
        }
        return null;
    }

    /**
     * Host name for remote bundle URLs, from host config with a built-in default.
     */
    public static String getVitaHost() {
        return LegoDependency.getHost().getConfig("lego.lego_android_lds_vita_host", "lds-cdn.example");
    }

    /**
     * Uses the host override directory when it exists. Otherwise it uses 'lego_lds_cache' under
     * the app cache dir, creating it when missing. readFile, writeFile, deleteFile and fileExists
     * all resolve '<encoded key>.lego' here.
     */
    public static File getCacheDir2() {
        File dir = LegoDependency.getHost().getCacheDirOverride();
        if (dir != null && NullSafeOps.safeFileExists(dir)) {
            return dir;
        } else {
            File cacheDir = new File(LegoDependency.getHost().getApplication().getCacheDir(), "lego_lds_cache");
            if (!NullSafeOps.safeFileExists(cacheDir)) {
                cacheDir.mkdirs();
            }

            return cacheDir;
        }
    }

    public static String encodeFileName(String key) {
        return queryDelimPattern.matcher(key).replaceAll("_");
    }

    /**
     * The mode comes from LegoAbFlags: above 0 the file is read through readFileByMode, otherwise
     * through readFile. Returns (content, absolute path) on success and (fallbackContent, null) on
     * an exception. A threaded read that times out returns (null, path).
     */
    private static Pair<String, String> readCacheFile(String filePath, String fallbackContent) {
        int mode = LegoAbFlags.getReadFileMode();
        if (mode > 0) {
            LegoLog.info(TAG, "readFile %s mode %s", filePath, mode);
            long start = System.currentTimeMillis();
            File cacheDir = getCacheDir2();
            File cacheFile = new File(cacheDir, encodeFileName(filePath) + ".lego");
            try {
                String content = readFileByMode(cacheFile, mode);
                LegoLog.info(TAG, "readFile %s ok, length %s, cost %s", filePath, content != null ? content.length() : "null", (System.currentTimeMillis() - start));
                return new Pair<>(content, cacheFile.getAbsolutePath());
            } catch (Throwable e) {
                e.printStackTrace();
                LegoLog.error(TAG, "readFile fail: " + filePath, e);
            }
            return new Pair<>(fallbackContent, null);
        } else {
            return readFile(filePath, fallbackContent);
        }
    }

    /**
     * Reads into a buffer sized by available() and decodes it with the platform default charset.
     * The stream is closed in finally, and a close failure is only logged.
     */
    private static String readFileJavaIo(File file) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            return new String(buffer);
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String readFileOkio(File file) throws IOException {
        try (BufferedSource bufferedSource = Okio.buffer(Okio.source(file))) {
            return bufferedSource.readUtf8();
        }
    }

    /**
     * The Okio timeout is the whole mode value in ms, so mode 1003 gives 1003 ms.
     */
    private static String readFileOkioTimeout(File file, int timeout) throws IOException {
        try (BufferedSource bufferedSource = Okio.buffer(Okio.source(file))) {
            bufferedSource.timeout().timeout(timeout, TimeUnit.MILLISECONDS);
            return bufferedSource.readUtf8();
        }
    }

    /**
     * Reads on the host IO executor and waits up to timeout ms for the result, which is the whole
     * mode value. Returns null when nothing arrives in time or the read failed. The one-element
     * array lets a null result pass through the queue, which does not accept null elements.
     */
    private static String readFileOkioViaThread(File file, int timeout) throws InterruptedException {
        SynchronousQueue<String[]> queue = new SynchronousQueue<String[]>();
        LegoDependency.getHost().runIo("LegoV8LoadManager#readFileOkioTimeout2", () -> readFileOkioInto(file, queue));
        String[] content = queue.poll(timeout, TimeUnit.MILLISECONDS);
        if(content == null) {
            return null;
        }
        return content[0];
    }

    /**
     * Worker side: read errors become null content. offer() on a SynchronousQueue never blocks, so
     * the worker finishes even after the caller stops waiting.
     */
    private static void readFileJavaIoInto(File file, BlockingQueue<String[]> queue) {
        String content = null;
        try {
            content = readFileJavaIo(file);
        } catch (Throwable e) {

        }
        try {
            queue.offer(new String[]{content});
        } catch (Throwable e) {

        }
    }

    /**
     * Same as readFileOkioViaThread, but the worker reads with readFileJavaIo.
     */
    private static String readFileJavaIoViaThread(File file, int timeout) throws InterruptedException {
        SynchronousQueue<String[]> queue = new SynchronousQueue<String[]>();
        LegoDependency.getHost().runIo("LegoV8LoadManager#readFileJavaIOTimeout", () -> readFileJavaIoInto(file, queue));
        String[] content = queue.poll(timeout, TimeUnit.MILLISECONDS);
        if(content == null) {
            return null;
        }
        return content[0];
    }

    private static void readFileOkioInto(File file, BlockingQueue<String[]> queue) {
        String content = null;
        try {
            content = readFileOkio(file);
        } catch (Throwable e) {

        }
        try {
            queue.offer(new String[]{content});
        } catch (Throwable e) {

        }
    }

    /**
     * The last decimal digit of mode picks the reader, and the full mode is passed as the timeout.
     * 1 is plain IO, 2 Okio, 3 Okio with timeout, 4 Okio on a worker, 5 plain IO on a worker, and
     * any other digit Okio. Mode 2004 waits up to 2004 ms for a worker Okio read. A null file
     * gives null.
     */
    public static String readFileByMode(File file, int mode) throws IOException, InterruptedException {
        if(file == null) {
            return null;
        }
        switch (mode % 10) {
            case 1:
                return readFileJavaIo(file);
            case 2:
                return readFileOkio(file);
            case 3:
                return readFileOkioTimeout(file, mode);
            case 4:
                return readFileOkioViaThread(file, mode);
            case 5:
                return readFileJavaIoViaThread(file, mode);
            default:
                return readFileOkio(file);
        }
    }

    /**
     * Writes fileContent as UTF-8 to '<encoded key>.lego', replacing any earlier content. Failures
     * are logged, not thrown.
     */
    public static void writeFile(String filePath, String fileContent) {
        LegoLog.info(TAG, "writeFile %s, length %s", filePath, NullSafeOps.safeStringLength(fileContent));
        long start = System.currentTimeMillis();
        File cacheDir = getCacheDir2();
        try (BufferedSink bufferedSink = Okio.buffer(Okio.sink(new File(cacheDir, encodeFileName(filePath) + ".lego")))) {
                bufferedSink.writeUtf8(fileContent);
                bufferedSink.flush();
                LegoLog.info(TAG, "writeFile %s ok, cost %s", filePath, (System.currentTimeMillis() - start));
        } catch (Throwable e) {
                e.printStackTrace();
                LegoLog.error(TAG, "writeFile fail: " + filePath, e);
        }
    }

    /**
     * Returns (content, absolute path) on success and (fallbackContent, null) on any failure,
     * including a missing file.
     */
    public static Pair<String, String> readFile(String filePath, String fallbackContent) {
        LegoLog.info(TAG, "readFile %s ", filePath);
        long start = System.currentTimeMillis();
        File cacheDir = getCacheDir2();
        File cacheFile = new File(cacheDir, encodeFileName(filePath) + ".lego");
        try (BufferedSource bufferedSource = Okio.buffer(Okio.source(cacheFile))) {
            String content = bufferedSource.readUtf8();
            LegoLog.info(TAG, "readFile %s ok, length %s, cost %s", filePath, content.length(), (System.currentTimeMillis() - start));
            return new Pair<>(content, cacheFile.getAbsolutePath());
        } catch (Throwable e) {
            e.printStackTrace();
            LegoLog.error(TAG, "readFile fail: " + filePath, e);
        }
        return new Pair<>(fallbackContent, null);
    }

    /**
     * Uses the same file-name encoding as the bundle files, but in 'lego_cs_preload_cache' under
     * the app cache dir, with a '.preload' suffix and no host override directory.
     */
    public static class PreloadFileStore {
        public static Pair<String, String> readPreloadFile(String filePath, String fallbackContent) {
            LegoLog.debug(TAG, "readFile %s ", filePath);
            long start = System.currentTimeMillis();
            File cacheDir = getPreloadCacheDir();
            File cacheFile = new File(cacheDir, encodeFileName(filePath) + ".preload");
            try (BufferedSource bufferedSource = Okio.buffer(Okio.source(cacheFile))) {
                String content = bufferedSource.readUtf8();
                LegoLog.debug(TAG, "readFile %s ok, length %s, cost %s", filePath, content.length(), (System.currentTimeMillis() - start));
                return new Pair<>(content, cacheFile.getAbsolutePath());
            } catch (Throwable e) {
                e.printStackTrace();
                LegoLog.error(TAG, "readFile fail: " + filePath, e);
            }
            return new Pair<>(fallbackContent, null);
        }

        /**
         * Deletes only when the file exists, through the host deleteFile with this class name as
         * tag. Errors are logged.
         */
        public static void deletePreloadFile(String filePath) {
            long start = System.currentTimeMillis();
            File cacheDir = getPreloadCacheDir();
            try {
                File cacheFile = new File(cacheDir, encodeFileName(filePath) + ".preload");
                if(cacheFile.exists()) {
                    LegoLog.debug(TAG, "deleteFile %s, result=%s", filePath, LegoDependency.getHost().deleteFile(cacheFile, "com.valdanor.pinduoduo.app_lego.v8.preload.LegoV8LoadManager"));
                }
            } catch (Exception e) {
                LegoLog.error(TAG, "deleteFile: " + filePath, e);
            }
            LegoLog.debug(TAG, "deleteFile %s, cost %s", filePath, (System.currentTimeMillis() - start));
        }

        /**
         * Also false when the check throws.
         */
        public static boolean existsPreloadFile(String filePath) {
            File cacheDir = getPreloadCacheDir();
            try {
                File preloadFile = new File(cacheDir, encodeFileName(filePath) + ".preload");
                return preloadFile.exists();
            } catch (Exception e) {
                LegoLog.error(TAG, "fileExist: " + filePath, e);
            }
            return false;
        }

        public static File getPreloadCacheDir() {
            File dir = new File(LegoDependency.getHost().getApplication().getCacheDir(), "lego_cs_preload_cache");
            if(!NullSafeOps.safeFileExists(dir)) {
                dir.mkdirs();
            }
            return dir;
        }
    }

    /**
     * Used by scheduleDeleteFile. Only existing files are passed to the host deleteFile, and
     * errors are logged, not thrown.
     */
    public static void deleteFile(String filePath) {
        long start = System.currentTimeMillis();
        File cacheDir = getCacheDir2();
        try {
            File cacheFile = new File(cacheDir, encodeFileName(filePath) + ".lego");
            if(cacheFile.exists()) {
                LegoLog.info(TAG, "deleteFile %s, result=%s", filePath, LegoDependency.getHost().deleteFile(cacheFile, "com.valdanor.pinduoduo.app_lego.v8.preload.LegoV8LoadManager"));
            }
        } catch (Exception e) {
            LegoLog.error(TAG, "deleteFile: " + filePath, e);
        }
        LegoLog.info(TAG, "deleteFile %s, cost %s", filePath, (System.currentTimeMillis() - start));
    }

    /**
     * lookupCache calls this to decide whether to read the file; an exception counts as no file.
     */
    public static boolean fileExists(String liveloadUrl) {
        File cacheDir = getCacheDir2();
        try {
            File cacheFile = new File(cacheDir, encodeFileName(liveloadUrl) + ".lego");
            return cacheFile.exists();
            } catch (Exception e) {
                LegoLog.error(TAG, "fileExist: " + liveloadUrl, e);
        }
        return false;
    }

    /**
     * Drops a task whose routeUrl starts with '(' when LegoAbFlags.isBlockM1Cache is on. Null and
     * all other tasks pass through unchanged.
     */
    public static LegoPreloadTask blockLdsM1Cache(LegoPreloadTask cacheTask) {
        if (cacheTask != null
                && cacheTask.routeUrl != null
                && cacheTask.routeUrl.startsWith("(")
                && LegoAbFlags.isBlockM1Cache()) {
            PLog.e(TAG, "屏蔽lds m1缓存");
            cacheTask = null;
        }
        return cacheTask;
    }
}
