/*
 * Caches native libraries held as byte arrays by so name and loads them from memory through
 * CSoLoader. A build check, an API check, an AB value and a fixed whitelist gate the feature.
 * getLoadedMemSo returns a cached entry only when its md5 matches and the CSoLoader library itself
 * loads. loadMemSo records a state for each name, so later calls for that name get the recorded
 * outcome instead of a second load.
 */
package com.valdanor.pinduoduo.so_loader.so;

import android.os.Build;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.c_so_loader.CSoLoader;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.station.util.SoLoaderUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MemSoManager {
    private static final ConcurrentHashMap<String, SoData> memSoMap = new ConcurrentHashMap<>();
    // 1: loading, 2: success, 3: fail
    private static final ConcurrentHashMap<String, Integer> memSoLoadStates = new ConcurrentHashMap<>();
    /**
     * These are the only names getLoadedMemSo can return.
     */
    private static final Set<String> memSoWhitelist = new HashSet<>(Arrays.asList("exp", "static-webp", "tronplayer"));
    /**
     * Null until loading the CSoLoader library has been tried; after that it holds the cached
     * outcome.
     */
    private static volatile Boolean csoLoaderAvailable = null;
    /**
     * -1 means the AB value has not been read yet.
     */
    private static volatile int memSoAbValue = -1;

    public static SoData getMemSo(String soName) {
        return NullSafeOps.safeConcurrentMapGet(memSoMap, soName);
    }

    public static void putMemSo(String soName, SoData soData) {
        NullSafeOps.safeConcurrentMapPut(memSoMap, soName, soData);
    }

    public static boolean isMemSoEnabled() {
        if (!isSupported()) {
            return false;
        }
        return getAbValue() == 1;
    }

    public static boolean isSupported() {
        return !PddSoLoader.isShortMode() && !AppBuildConfig.isProfiling && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Reads the AB value once and caches it. A missing value defaults to "0", and 0 is also the
     * parse fallback, so only a parsed 1 turns the feature on through isMemSoEnabled.
     */
    public static int getAbValue() {
        if (memSoAbValue == -1) {
            memSoAbValue = NumberUtils2.parseInt(AbTest.getStringValue("ab_enable_mem_so_7190", String.valueOf(0)), 0);
            Logger.i("MemSoManager", "getAb:" + memSoAbValue);
        }
        return memSoAbValue;
    }

    public static boolean isWhitelisted(String soName) {
        return memSoWhitelist.contains(soName);
    }

    /**
     * Loads soData's bytes through CSoLoader and returns a pair of success and message. The state
     * check and the write of state 1 share one lock, so a second caller for a name gets the
     * recorded outcome rather than loading again. For example, if two threads pass "exp", the
     * second gets false with "loading by other thread". A recorded failure is final.
     */
    public static Pair<Boolean, String> loadMemSo(String soName, SoData soData) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.i("MemSoManager", "loadMemSo soName:" + soName + " reject by sdk version");
            return new Pair<>(false, "reject by sdk version");
        }

        synchronized (memSoLoadStates) {
            Integer state = NullSafeOps.safeConcurrentMapGet(memSoLoadStates, soName);
            if (state != null) {
                if (UnboxGuard.unboxInteger(state) == 2) {
                    Logger.i("MemSoManager", "loadMemSo soName:" + soName + " already success");
                    return new Pair<>(true, "already success");
                } else if (UnboxGuard.unboxInteger(state) == 3) {
                    Logger.i("MemSoManager", "loadMemSo soName:" + soName + " already fail");
                    return new Pair<>(false, "already fail");
                } else {
                    Logger.i("MemSoManager", "loadMemSo soName:" + soName + " loading");
                    return new Pair<>(false, "loading by other thread");
                }
            }
            NullSafeOps.safeConcurrentMapPut(memSoLoadStates, soName, 1);
        }

        byte[] bytes = soData.getData();
        String msg = "";
        String status;
        try {
            // Empty data becomes a load error, so it follows the same failure path and stores
            // state 3.
            if (bytes.length == 0) {
                throw new UnsatisfiedLinkError("loadMemSo soName:" + soName + " bytes is empty");
            }
            status = CSoLoader.loadMemSo(soName, bytes, bytes.length);
        } catch (Throwable e) {
            Logger.e("MemSoManager", "loadMemSo soName:" + soName, e);
            msg = "" + NullSafeOps.safeThrowableMessage(e);
            status = null;
        }

        synchronized (memSoLoadStates) {
            // Only the exact status "SUCCESS" counts. Any other status is returned as the message,
            // and the caught error's message is used when status is null.
            if (NullSafeOps.safeStringEquals("SUCCESS", status)) {
                NullSafeOps.safeConcurrentMapPut(memSoLoadStates, soName, 2);
                Logger.i("MemSoManager", "loadMemSo soName:" + soName + "," + status);
                return new Pair<>(true, "success");
            } else {
                NullSafeOps.safeConcurrentMapPut(memSoLoadStates, soName, 3);
                Logger.w("MemSoManager", "loadMemSo soName:" + soName + "," + status);
                return new Pair<>(false, status == null ? msg : status);
            }
        }
    }

    /**
     * Returns the cached SoData for a whitelisted name when the feature is on, its md5 starts with
     * the given md5, and CSoLoader is available; otherwise returns null. For example, a stored md5
     * "abc123" matches the argument "abc".
     */
    public static SoData getLoadedMemSo(String md5, String soName) {
        if (!isWhitelisted(soName)) {
            return null;
        }

        if (!isMemSoEnabled()) {
            return null;
        }

        SoData memSo = NullSafeOps.safeConcurrentMapGet(memSoMap, soName);
        if (memSo != null && memSo.getMd5().startsWith(md5)) {
            //load CSoLoader
            if (isCSoLoaderAvailable()) {
                return memSo;
            }
        }
        return null;
    }

    /**
     * Loads the CSoLoader library on the first call and caches the outcome, so a failed load is
     * not retried.
     */
    private static boolean isCSoLoaderAvailable() {
        if (!isMemSoEnabled()) {
            return false;
        }
        if (csoLoaderAvailable != null) {
            return UnboxGuard.unboxBoolean(csoLoaderAvailable);
        }
        try {
            SoLoaderUtil.loadSo("CSoLoader");
            csoLoaderAvailable = true;
        } catch (Throwable e) {
            Logger.e("MemSoManager", "load CSoLoader err", e);
            csoLoaderAvailable = false;
        }
        Logger.i("MemSoManager", "load CSoLoader available:" + csoLoaderAvailable);
        return UnboxGuard.unboxBoolean(csoLoaderAvailable);
    }
}
