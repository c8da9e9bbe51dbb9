/*
 * Reads string experiment values during cold start. Until initialized is set, each value comes
 * from a persistent key-value store, and every requested key is recorded in expCache with its
 * default. Once initialized is set, the live AB value is returned. When the idle flag is on, that
 * value is also written back to the store if it differs, so a later cold start can read it before
 * AB is ready.
 */
package com.valdanor.pinduoduo.startup2;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

import java.util.HashMap;
import java.util.Map;

public class AbExpHelper {
    /**
     * Keys read before initialization with their defaults; guarded by its own monitor, and a later
     * read of the same key replaces the earlier entry.
     */
    private static final Map<String, ExpModel> expCache = new HashMap<>();

    private static volatile boolean initialized = false;

    private static Boolean addInIdleEnabled = null;

    public static boolean getExpFlag(String key, boolean defaultValue) {
        // Case-insensitive match against true, so a stored True or TRUE counts; any other text
        // gives false.
        return NullSafeOps.safeStringEqualsIgnoreCase("true", getExpValue(key, String.valueOf(defaultValue)));
    }

    public static String getExpValue(String key, String defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (initialized) {
            String ab = AbTest.optional().getExpValue(key, defaultValue);
            if (isAddInIdleEnabled()) {
                // Writes only when the stored value differs, so repeated reads do not rewrite the
                // store.
                if (!TextUtils.equals(getExpStorage().getString(key, defaultValue), ab)) {
                    getExpStorage().putString(key, ab).apply();
                }
            }
            return ab;
        } else {
            synchronized (expCache) {
                NullSafeOps.safeMapPut(expCache, key, new ExpModel(key, defaultValue));
            }
            return getExpStorage().getString(key, defaultValue);
        }
    }

    private static boolean isAddInIdleEnabled() {
        if (addInIdleEnabled == null) {
            // Read once and cached, so later changes to this flag are not seen until the process
            // restarts.
            addInIdleEnabled = AbTest.instance().isFlowControl("app_startup_add_ab_exp_in_idle_63600", false);
        }
        return UnboxGuard.unboxBoolean(addInIdleEnabled);
    }

    private static KvStore getExpStorage() {
        return AbExpMmkvModuleHolder.storage;
    }

    /**
     * Holder class defers opening the store until first use, and class initialization makes that
     * happen once.
     */
    private static class AbExpMmkvModuleHolder {
        private static final KvStore storage =
                KvStoreFactory.getModuleStore(BizModule.Startup, "cold_startup_exp_mmkv_module", true);
    }

    private static class ExpModel {
        public String key;
        public String defaultVal;

        public ExpModel(String key, String defaultVal) {
            this.key = key;
            this.defaultVal = defaultVal;
        }

        @Override
        public String toString() {
            return "ExpModel{" +
                    "key='" + key + '\'' +
                    ", defaultVal='" + defaultVal + '\'' +
                    '}';
        }
    }
}
