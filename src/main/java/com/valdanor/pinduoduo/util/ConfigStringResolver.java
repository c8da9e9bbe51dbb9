/*
 * Resolves string resources with a config-driven override. When ResourceStrings.isEnabled is true,
 * a resource's entry name is looked up in the JSON stored under base.component_string. Only an
 * empty result falls back to Resources.getString. The parsed JSON is cached in componentStrings
 * and replaced whenever onConfigChanged sees that key. Resource failures are rethrown in beta
 * builds and tracked as errors otherwise, so outside beta builds the caller gets an empty string
 * instead of an exception.
 */
package com.valdanor.pinduoduo.util;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigStringResolver implements ConfigChangeListener, StringResourceProvider {
    private static final String TAG = "Pdd.ImString";
    private Context context;
    private JSONObject componentStrings = null;
    private JSONObject dynamicStrings = null;

    private String getResourceString(int resId) {
        Resources resources = getResourcesOrNull();
        if (resources != null) {
            try {
                // NullPointerException is reported with error code 1000 and NotFoundException with
                // 1001. Outside beta builds, both paths go on to return "".
                return resources.getString(resId);
            } catch (NullPointerException e) {
                String msg = "Resources.getString " + resId + " return null";
                reportResourceError(e, resId, msg, 1000);
            } catch (Resources.NotFoundException e) {
                String msg = "Resources.getString " + resId + " throw Resources.NotFoundException";
                reportResourceError(e, resId, msg, 1001);
            }
        }
        return "";
    }

    private String getResourceEntryString(int resId) {
        String key;
        Resources resources = getResourcesOrNull();
        if (resources == null) {
            return "";
        }
        try {
            key = resources.getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            Logger.e(TAG, e);
            return "";
        }
        JSONObject strings = getComponentStrings();
        // For a resource whose entry name is "foo", this reads the key "foo". optString gives ""
        // when the key is absent, which sends getString on to the resource fallback.
        return strings.optString(key);
    }

    private Context getFallbackContext() {
        // The context field is used if set; otherwise the application object is used.
        Context ctx = this.context;
        if (ctx != null) {
            return ctx;
        }
        return PddActivityThread.getApplication();
    }

    private Resources getResourcesOrNull() {
        Context ctx = getFallbackContext();
        Resources resources = ctx != null ? ctx.getResources() : null;

        if (resources == null) {
            String msg = ctx == null ? "context is null" : "getResources return null";
            Logger.e(TAG, msg);
            ITracker.error().module(30001).errorCode(1001).msg(msg).context(context).track();
        }

        return resources;
    }

    private void reportResourceError(RuntimeException throwable, int resId, String msg, int errorCode) {
        if (AppBuildConfig.isBeta) {
            // Beta builds rethrow the original exception. Other builds log it and track it with
            // the resource id as a tag.
            throw throwable;
        } else {
            Logger.e(TAG, throwable);
            Map<String, String> tags = new HashMap<>();
            NullSafeOps.safeMapPut(tags, "res_id", Integer.toString(resId));
            ITracker.error().module(30001).errorCode(errorCode).msg(msg).payload(tags).context(getFallbackContext()).track();
        }
    }

    private JSONObject getComponentStrings() {
        JSONObject cache = componentStrings;
        if (cache == null) {
            cache = loadConfigJson("base.component_string");
        }
        // A missing or unparsable config becomes an empty JSONObject and is cached too, so the
        // config is not read again on every call. Only onConfigChanged, or a null it stores,
        // triggers a new load.
        if (cache == null) {
            cache = new JSONObject();
        }
        componentStrings = cache;
        return cache;
    }

    private JSONObject loadConfigJson(String key) {
        JSONObject jsonObject = null;
        Configuration configuration = Configuration.getInstance();
        // An empty or absent value yields null. Malformed JSON yields null outside beta builds and
        // IllegalArgumentException in beta builds.
        String value = configuration.getConfiguration(key, null);
        if (!TextUtils.isEmpty(value)) {
            try {
                jsonObject = new JSONObject(value);
            } catch (JSONException e) {
                if (AppBuildConfig.isBeta) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return jsonObject;
    }

    @Override
    public String getString(int resId) {
        String value = null;
        if (ResourceStrings.isEnabled()) {
            value = getResourceEntryString(resId);
        }
        if (TextUtils.isEmpty(value)) {
            value = getResourceString(resId);
        }
        return value;
    }

    @Override
    public String getFormattedString(int resId, Object... formatArgs) {
        String string = getString(resId);
        try {
            // A format mismatch is caught and the unformatted string is returned. For example, "%d
            // items" with a String argument comes back as "%d items".
            return String.format(string, formatArgs);
        } catch (Exception e) {
            Logger.e(TAG, e);
            return string;
        }
    }

    @Override
    public void onConfigChanged(String key, String oldValue, String newValue) {
        Logger.i(TAG, "onConfigChanged key: " + key);
        if (NullSafeOps.safeStringEquals("base.component_string", key)) {
            componentStrings = loadConfigJson(key);
        } else if (NullSafeOps.safeStringEquals("base.dynamic_string", key)) {
            dynamicStrings = loadConfigJson(key);
        }
    }
}
