/*
 * Reads boolean experiment switches and turns their string values into booleans. isAB reads the
 * value fresh on every call. isABWithMemCache reads it once per key and keeps that first result in
 * a shared static map until mockClearCache empties it. The static flags below are set at class
 * load, so they never change afterwards. The methods that go through the cache keep returning the
 * first value read for their key. isABWithSuffix probes a key and then nine numbered variants of
 * it, and isFlowControl reads a separate boolean config source.
 */
package com.media.tronplayer.util;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;

import java.util.concurrent.ConcurrentHashMap;

public class InnerPlayerGreyUtil {
    public static final String ENABLE_START_ON_PREPARED = "ab_enable_start_on_prepared_5850";
    public final static String TAG = "InnerPlayerGreyUtil";

    /**
     * Read once at class load through the uncached path and never refreshed. Boolean.parseBoolean
     * yields false for anything but a case-insensitive "true", so a missing or malformed value
     * gives false.
     */
    private static final boolean ENABLE_USE_NEW_THREADPOOL_NEWHANDLER = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_use_new_threadpool_newhandler_5950", "false"));

    /**
     * Entries are only added, never replaced, until mockClearCache. This field must be declared
     * before the cached flags below, because static initializers run in source order and
     * isABWithMemCache would otherwise find a null map.
     */
    private static ConcurrentHashMap<String, Boolean> sABMap = new ConcurrentHashMap<>();

    /** 是否预创建编解码器 */
    public static final boolean enablePreCreateMediaCodec = isAB("ab_pre_create_mediacodec", false);
    /** 每次切视频都预创建解码器 */
    public static final boolean enablePreCreateMediaCodecEveryTime = isAB("ab_enable_pre_create_mediacodec_everytime_0621", false);
    /** 是否开启视频事件上报 */
    public static boolean enableVideoEventReport = isABWithMemCache("ab_video_event_report_6300", false);
    /** 是否PTCPPreConnect https */
    public static boolean PRELOAD_ENABLE_HTTPS = isABWithMemCache("ab_tcppreconnect_https_6430", false);
    /** 是否开启上报修复 */
    public static boolean REPORTFIX = isABWithMemCache("ab_report_fix_0645", false);
    /** PlayerDemo结构unit test开关 */
    public static final boolean DEMO_UNIT_TEST = isABWithMemCache("demo_unit_test", false);

    /** 是否开启onPrepared优化 */
    public static boolean enableOnPreparedOpt() {
        // Cached after the first call, so later changes to the experiment value are not seen until
        // the cache is cleared.
        return isABWithMemCache("ab_onprepared_opt_0647", false);
    }

    /** 是否onPrepare触发 */
    public static boolean enableStartOnPrepared() {
        return isABWithMemCache(ENABLE_START_ON_PREPARED, false);
    }

    /** 是否使用新线程池的Handler */
    public static boolean enableUseNewThreadpoolNewHandler() {
        // Returns the value fixed at class load; the memory cache is never consulted.
        return ENABLE_USE_NEW_THREADPOOL_NEWHANDLER;
    }

    /**
     * 获取Video Enhance配置
     */
    public static boolean enableVideoEnhance(String abKey) {
        // Any key passed here shares the same cache as every other cached key, so the first value
        // read for it wins.
        return isABWithMemCache(abKey, false);
    }

    /**
     * 是否打开AB，每次调用都去AB读取，无缓存
     */
    public static boolean isAB(String abKey, boolean defaultVal) {
        // defaultVal + "" becomes "true" or "false", so the default travels as text and goes
        // through the same parse as a real value.
        return Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig(abKey, defaultVal + ""));
    }

    /**
     * Static synchronized, so the check-then-put runs under the class lock and each key is read
     * from config at most once until the cache is cleared. Whatever the first read returned,
     * including the default for an unset key, is kept.
     */
    public synchronized static boolean isABWithMemCache(String abKey, boolean defaultVal) {
        Boolean result = sABMap.get(abKey);
        if (result == null) {
            result = isAB(abKey, defaultVal);
            sABMap.put(abKey, result);
        }
        return result;
    }

    /**
     * Tries abKey, then abKey_1 through abKey_9 in order, and returns the first result that
     * differs from defaultVal. Example: with defaultVal false, abKey and abKey_1 unset and abKey_2
     * true, the third probe returns true and _3 onward are never read.
     */
    public static boolean isABWithSuffix(String abKey, boolean defaultVal) {
        boolean result = isABWithMemCache(abKey, defaultVal);
        if (result != defaultVal) {
            return result;
        }

        result = isABWithMemCache(abKey + "_1", defaultVal);
        if (result != defaultVal) {
            return result;
        }

        result = isABWithMemCache(abKey + "_2", defaultVal);
        if (result != defaultVal) {
            return result;
        }

        result = isABWithMemCache(abKey + "_3", defaultVal);
        if (result != defaultVal) {
            return result;
        }

        result = isABWithMemCache(abKey + "_4", defaultVal);
        if (result != defaultVal) {
            return result;
        }

        result = isABWithMemCache(abKey + "_5", defaultVal);
        if (result != defaultVal) {
            return result;
        }

        result = isABWithMemCache(abKey + "_6", defaultVal);
        if (result != defaultVal) {
            return result;
        }

        result = isABWithMemCache(abKey + "_7", defaultVal);
        if (result != defaultVal) {
            return result;
        }

        result = isABWithMemCache(abKey + "_8", defaultVal);
        if (result != defaultVal) {
            return result;
        }

        result = isABWithMemCache(abKey + "_9", defaultVal);
        if (result != defaultVal) {
            return result;
        }
        // Reached only when all ten probes matched defaultVal.
        return defaultVal;
    }

    /**
     * ab_player_cache_v2_5551 总是返回true，请谨慎使用
     */
    public static boolean isFlowControl(String abKey, boolean defaultVal) {
        // TextUtils.equals treats null as unequal to this key, so a null abKey falls to the else
        // branch.
        if (TextUtils.equals(abKey, "ab_player_cache_v2_5551")) {
            return true;
        } else {
            return BoolConfigShell.getInstance().getBoolean(abKey, defaultVal);
        }
    }

    /**
     * 是否开启SR
     */
    public static boolean bizEnableVideoSr(String bizId) {
        // The key is the fixed prefix, bizId and a fixed suffix joined together; a null bizId
        // becomes the text "null" in the key.
        return isABWithMemCache("pinduoduo_Android." + bizId + ".enable_video_sr_6620", false);
    }

    /**
     * 单测时候使用，清除缓存的AB
     */
    public static void mockClearCache() {
        // Only empties the map; static flags already set at class load keep their values.
        sABMap.clear();
    }
}
