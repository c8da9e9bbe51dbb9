/*
 * Static facade over an A/B experiment provider. Each lookup goes through impl(), which on first
 * use instantiates the class registered via AbTestRegistry, keeps it in the singleton, and then
 * delegates to the provider's IAbTest or Optional. While no class is set or instantiation fails, a
 * fresh DefaultAbTest answers with the caller's defaults. getJsonValue adds a process-wide cache
 * of parsed JSON.
 */
package com.valdanor.core.ab;

import android.text.TextUtils;

import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.ab.api.IAbTest;
import com.valdanor.core.ab.api.Optional;
import com.valdanor.core.ab.impl.AbTestProvider;
import com.valdanor.core.ab.impl.DefaultAbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AbTest  {

    /**
     * Keyed by the experiment key concatenated with its raw value, so a new value gets a new entry
     * and old entries are kept.
     */
    private static final Map<String, JSONObject> jsonCache = new ConcurrentHashMap<>();

    private static volatile AbTest instance;

    private Class<? extends AbTestProvider> implClass;
    private AbTestProvider impl;

    private AbTest() {
    }

    /**
     * Lazy init with double-checked locking; racing first callers share a single instance.
     */
    static AbTest getInstance() {
        if (instance == null) {
            synchronized (AbTest.class) {
                if (instance == null) {
                    instance = new AbTest();
                }
            }
        }
        return instance;
    }

    /**
     * Only read while impl is still null, so a class set after the provider was created is
     * ignored.
     */
    void setImplClass(Class<? extends AbTestProvider> implClass) {
        this.implClass = implClass;
    }

    public static JSONObject getJsonValue(String key, JSONObject defJson) {
        String value = instance().getExpValue(key, "");
        if (TextUtils.isEmpty(value)) {
            return defJson;
        }
        // Key k with value {"a":1} caches under k{"a":1}; later callers with that pair get the
        // same JSONObject instance.
        String jsonCacheKey = key + value;
        JSONObject config = NullSafeOps.safeMapGet(jsonCache, jsonCacheKey);
        if (config != null) {
            return config;
        }
        try {
            config = new JSONObject(value);
            NullSafeOps.safeMapPut(jsonCache, jsonCacheKey, config);
        } catch (JSONException e) {
            // Parse failures are not cached, so the value is reparsed on each call.
            return defJson;
        }
        return config;
    }

    public static String getStringValue(String key, String defValue) {
        return instance().getExpValue(key, defValue);
    }

    public static String getTag(String layerId){
        return instance().getTag(layerId);
    }

    public static boolean hasInit() {
        return instance().hasInit();
    }

    private static AbTestProvider impl() {
        AbTestProvider impl = getInstance().impl;
        if (impl == null) {
            impl = newInstance();
            getInstance().impl = impl;
        }
        // impl stays null after a failed attempt, so the fallback is rebuilt and newInstance is
        // retried on each call.
        return impl == null ? new DefaultAbTest() : impl;
    }

    private static AbTestProvider newInstance() {
        if (getInstance().implClass != null) {
            try {
                return getInstance().implClass.newInstance();
            } catch (Exception e) {
                Logger.e("Pdd.AbTest", e);
            }
        }
        return null;
    }

    public static IAbTest instance() {
        return impl().ab();
    }

    public static boolean isTrue(String key, boolean defaultValue) {
        // The default goes in as "true" or "false" and the match ignores case, so "TRUE" gives
        // true and "1" gives false.
        return NullSafeOps.safeStringEqualsIgnoreCase("true", instance().getExpValue(key, String.valueOf(defaultValue)));
    }

    public static Optional optional() {
        return impl().optional();
    }

    public static void registerKeyChangeListener(String key, boolean isVolatile, ExpKeyChangeListener listener) {
        instance().staticRegisterExpKeyChangedListener(key, isVolatile, listener);
    }

    public static void unregisterKeyChangeListener(String key, ExpKeyChangeListener listener) {
        instance().staticUnRegisterExpKeyChangeListener(key, listener);
    }

}
