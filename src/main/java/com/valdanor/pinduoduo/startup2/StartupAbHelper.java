/*
 * Serves boolean AB flags during cold start from a persisted multi-process store, since live AB
 * values may not be ready yet. Until onAppStartupIdle runs, getAbFlag returns the stored value and
 * records each key with its default in abCache. onAppStartupIdle then sets initialized, drains the
 * cache and refreshes the stored values on a startup worker thread, and it repeats that refresh on
 * every AB change. After that, getAbFlag returns the live value and may persist it. The store may
 * also be pruned of keys whose live value merely echoes the default.
 */
package com.valdanor.pinduoduo.startup2;

import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessInfo;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartupAbHelper {
    private static final Map<String, AbModel> abCache = new HashMap<>();

    /**
     * Volatile so the switch to live values made in onAppStartupIdle is seen by reader threads.
     */
    private static volatile boolean initialized = false;
    private static Boolean addInIdleEnabled = null;

    public static class AbModel {
        public String abKey;
        public boolean defaultValue;

        public AbModel(String abKey, boolean defaultValue) {
            this.abKey = abKey;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return "AbModel{" +
                    "abKey='" + abKey + '\'' +
                    ", defaultValue=" + defaultValue +
                    '}';
        }
    }

    @Deprecated
    public static boolean getAbFlag(String key, boolean defaultValue, boolean defaultIfNotFound) {
        // An empty key skips the store and AB entirely.
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        try {
            KvStore storage = getStorage();
            // Before idle the stored value wins even when it differs from the live one, so a
            // change only takes effect once it is refreshed into the store.
            if (!initialized) {
                boolean stored = storage.getBoolean(key, defaultValue);
                synchronized (abCache) {
                    abCache.put(key, new AbModel(key, defaultValue));
                }
                // This comparison only logs; it never changes the returned value.
                if (AbServiceLoader.getProvider().isEnabled()) {
                    boolean ab = AbTest.instance().isFlowControl(key, defaultValue);
                    if (stored == ab) {
                        Logger.i("StartupAbHelper", "getAb from mmkv [%s] is same as ab from apollo", key);
                    } else {
                        Logger.i("StartupAbHelper", "getAb from mmkv [%s] is not same as ab from apollo", key);
                    }
                }
                return stored;
            } else {
                boolean ab = AbTest.instance().isFlowControl(key, defaultValue);
                if (isAddInIdleEnabled()) {
                    // Writes only on change, so repeated reads do not rewrite the store.
                    if (storage.getBoolean(key, defaultValue) != ab) {
                        storage.putBoolean(key, ab).apply();
                    }
                }
                return ab;
            }
        } catch (Throwable t) {
            Logger.e("StartupAbHelper", t);
        }
        return defaultValue;
    }

    public static void onAppStartupIdle() {
        try {
            // Set before the drain so later reads use live values instead of feeding a cache that
            // is about to be cleared.
            initialized = true;

            final List<StartupAbHelper.AbModel> abList;
            synchronized (abCache) {
                // Copy and clear under the lock so the worker and listener share a fixed snapshot;
                // keys first read after this point are never refreshed by it.
                abList = new ArrayList<>(abCache.values());
                abCache.clear();
            }
            Logger.i("StartupAbHelper", "App startup idle, refresh ab keys: %s...", abList);
            refreshAbAsync(abList);
            // Each AB change triggers another async refresh of the same snapshot; every call to
            // this method registers one more listener.
            AbTest.instance().addAbChangeListener(new AbChangeListener() {
                @Override
                public void onABChanged() {
                    onAbConfigChanged(abList);
                }
            });
            if (AbTest.instance().isFlowControl("app_startup_ab_remove_useless_key_6170", false)) {
                removeDefaultValueAbs();
            }
        } catch (Throwable t) {
            Logger.e("StartupAbHelper", t);
        }
    }

    public static boolean getAb(String key, boolean defaultValue) {
        return getAbFlag(key, defaultValue, true);
    }

    private static boolean isAddInIdleEnabled() {
        // Read once and cached, so a change to this flag needs a restart to take effect.
        if (addInIdleEnabled == null) {
            addInIdleEnabled = AbTest.instance().isFlowControl("app_startup_add_ab_exp_in_idle_63600", false);
        }
        return UnboxGuard.unboxBoolean(addInIdleEnabled);
    }

    private static void refreshAbAsync(final List<StartupAbHelper.AbModel> abList) {
        ThreadPool.getInstance().computeTask(ThreadBiz.Startup, "StartupAbHelper#refreshAb", () -> refreshAbValues(abList));
    }

    private static void removeDefaultValueAbs() {
        // Pruning runs only in the main process, so other processes sharing the store do not
        // remove keys.
        if (ProcessInfo.isMainProcess()) {
            ThreadPool.getInstance().computeTask(ThreadBiz.Startup, "StartupAbHelper#removeDefaultValueAb", () -> removeUnusedKeys());
        }
    }

    private static KvStore getMultiProcessConfig() {
        return StartupAbHelper.MultiProcessConfigHolder.config;
    }

    private static KvStore getStorage() {
        return getMultiProcessConfig();
    }

    private static void removeUnusedKeys(){
        String[] keys = getMultiProcessConfig().getAllKeys();
        if (keys != null) {
            for (String key : keys) {
                // A key is removed when its live value is false with default false and true with
                // default true, meaning the result just echoes whichever default is passed.
                if (!AbTest.instance().isFlowControl(key, false)
                        && AbTest.instance().isFlowControl(key, true)) {
                    getMultiProcessConfig().remove(key);
                    Logger.i("StartupAbHelper", "Remove unused ab [%s]", key);
                }
            }
        }
    }
    private static void refreshAbValues(final List<StartupAbHelper.AbModel> abList) {
        try {
            for (StartupAbHelper.AbModel ab : abList) {
                // Compares live against stored per key and writes only those that differ, e.g.
                // stored false with live true writes true.
                boolean newAb = AbTest.instance().isFlowControl(ab.abKey, ab.defaultValue);
                KvStore storage = getStorage();
                boolean oldAb = storage.getBoolean(ab.abKey, ab.defaultValue);
                if (newAb != oldAb) {
                    storage.putBoolean(ab.abKey, newAb);
                    Logger.i("StartupAbHelper", "Refreshed ab [%s] from %s to %s", ab.abKey, oldAb, newAb);
                }
            }
        } catch (Throwable t) {
            Logger.e("StartupAbHelper", t);
        }
    }

    private static void onAbConfigChanged(final List<StartupAbHelper.AbModel> abList) {
        Logger.i("StartupAbHelper", "AB config changed, refresh ab keys: %s...", abList);

        refreshAbAsync(abList);
    }

    private static class MultiProcessConfigHolder {
        /**
         * Opened on first use through the holder class, with getStore and no module, unlike
         * ColdStartConfigHolder.
         */
        private static final KvStore config = KvStoreFactory.getStore("multi_process_cold_start", true);
    }
}
