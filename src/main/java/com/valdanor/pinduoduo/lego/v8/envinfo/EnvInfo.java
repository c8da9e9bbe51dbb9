/*
 * Builds a small JSON string with "environment" set to "release" and "ua" set to "Android", and
 * caches it in a static field. Both getters return constants, so every successful call yields the
 * same string.
 */
package com.valdanor.pinduoduo.lego.v8.envinfo;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvInfo {

    private static String cachedInfo;

    public static String getPlatform() {
        return PLATFORM_NAME;
    }

    private static final String PLATFORM_NAME = "Android";

    public static final String RELEASE = "release";

    public static String getEnvironment() {
        return RELEASE;
    }

    public static String buildInfo() {
        // The string is built lazily on the first call. If a put throws, cachedInfo stays null and
        // the next call tries again.
        if (TextUtils.isEmpty(cachedInfo)) {
            JSONObject json = new JSONObject();
            try {
                json.put("environment",getEnvironment());
                json.put("ua",getPlatform());
                cachedInfo = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cachedInfo;
    }
}
