package com.valdanor.pinduoduo.arch.quickcall.cookie;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;

import java.util.HashMap;
import java.util.Map;

import okhttp3.CookieJar;

/**
 * Caches one cookie jar per module type, built on first use from a class name registered under the
 * type's string form.
 */
public class CookieManagerCollector {

    private static final String TAG = "CookieManagerCollector";

    static final Map<String, String> networkClassNameMap = new HashMap<>();

    static final Map<ModuleType, CookieJar> moduleCookieJarMap = new HashMap<>();

    public static CookieJar getCookieJar(ModuleType type) {
        CookieJar cookieJar = moduleCookieJarMap.get(type);
        if (cookieJar == null) {
            return tryMakeCookieJarInstance(type);
        } else {
            return cookieJar;
        }
    }

    /**
     * Returns null when no class name is registered for the type or the created object is not a
     * CookieJar. Only successes are cached, so a failed type is retried on each call.
     */
    private static CookieJar tryMakeCookieJarInstance(ModuleType type) {
        String className = networkClassNameMap.get(type.toString());

        if (TextUtils.isEmpty(className)) {
            return null;
        }
        try {
            // Needs a public no-arg constructor; any reflection failure is logged and yields null.
            Object cookieManager = Class.forName(className).newInstance();
            if (cookieManager instanceof CookieJar) {
                CookieJar moduleCookieJar = (CookieJar) cookieManager;
                moduleCookieJarMap.put(type, moduleCookieJar);
                return moduleCookieJar;
            }
        } catch (Exception e) {
            Logger.i(TAG, "make cookie manager instance error:" + e.getMessage());
        }

        return null;
    }

}
