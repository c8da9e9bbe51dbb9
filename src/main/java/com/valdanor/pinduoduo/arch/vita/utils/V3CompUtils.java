/*
 * Decides whether a component is handled by the v3 pull/push path and keeps related lazily cached
 * config: the fetch list, the so-component list, the pull validity period and a lock-guarded set
 * of components marked local. isV3Comp returns false when both the pull/push query and fetch
 * switches are off. It returns true for any non-empty name when the all-components switch is on,
 * and otherwise consults a model parsed from component.comp_v3_migrate_key_map. That model loads
 * only after ConfigUpdateChecker reports the config updated, and the first load registers a
 * listener that reparses it on change. fetchComps, soCompList and pullPeriodOfValidity are
 * computed once and never refreshed.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class V3CompUtils {
    private static final String TAG = "Vita.V3CompUtils";
    private static final String DEFAULT_CONFIG = "";
    private static final String V3_SO_COMPONENTS_KEY = "component.v3_so_component_7260";
    /**
     * Set only once the config has been reported updated; before that, getGrayModel returns null
     * without loading anything.
     */
    private static boolean initialized = false;
    private static V3CompGrayModel grayModel;
    private static List<String> fetchComps;
    private static List<String> soCompList;
    private static Long pullPeriodOfValidity;

    /**
     * Read and written only while holding lock.
     */
    private static final Set<String> localComps = new HashSet<>();
    private static final Object lock = new Object();

    public static boolean isV3Comp(String org) {
        if (!AbSwitchUtil.isPullPushQueryEnabled() && !AbSwitchUtil.isPullPushFetchEnabled()) return false;

        if (TextUtils.isEmpty(org)) return false;

        // This bypasses the model entirely, so no config update is needed in this mode.
        if (AbSwitchUtil.isPullPushAllComponentsEnabled()) return true;

        V3CompGrayModel compGrayModel = getGrayModel();
        if (compGrayModel == null) return false;
        // Exact names include v3_components, any so components added at load time and gray entries
        // whose flag is on. Prefixes are then matched with startsWith, for example prefix "live"
        // accepts "live_room".
        if (compGrayModel.getV3Comps().contains(org)) return true;

        Iterator iterator = NullSafeOps.safeIterator(compGrayModel.getV3CompsPrefix());
        while (iterator.hasNext()) {
            String prefixStr = (String) iterator.next();
            if (org.startsWith(prefixStr)) return true;
        }

        return false;
    }

    public static void setLocalComp(String org, boolean isLocal) {
        synchronized (lock) {
            if (TextUtils.isEmpty(org)) return;
            if (isLocal) {
                localComps.add(org);
            } else {
                localComps.remove(org);
            }
        }
    }

    public static boolean isLocalComp(String org) {
        synchronized (lock) {
            if (TextUtils.isEmpty(org)) return false;
            return localComps.contains(org);
        }
    }

    public static List<String> getFetchComps() {
        if (fetchComps == null) {
            String fetchCompStr = VitaContext.getConfigCenter().getString("component.v3_fetch_component", "[]");
            fetchComps = JSONFormatUtils.fromJson2List(fetchCompStr, String.class);
            // 默认so组件
            if (AbSwitchUtil.isV3SoEnabled()) {
                fetchComps.addAll(getSoComps());
            }
        }
        return fetchComps;
    }

    public static long getPullPeriodOfValidity() {
        if (pullPeriodOfValidity == null) {
            try {
                // The value is parsed as a long; a missing, empty or unparsable value falls back
                // to 24 * 60 = 1440, and the result is kept for the life of the process.
                String value = VitaContext.getConfigCenter().getString("component.v3_pull_period_of_validity", null);
                if (!TextUtils.isEmpty(value)) {
                    pullPeriodOfValidity = Long.parseLong(value);
                } else {
                    pullPeriodOfValidity = 24L * 60L;
                }
            } catch (Throwable t) {
                pullPeriodOfValidity = 24L * 60L;
                Logger.e(TAG, "get v3 pull period of validity error!", t);
            }
        }
        return UnboxGuard.unboxLong(pullPeriodOfValidity);
    }

    private static V3CompGrayModel getGrayModel() {
        // Returns null, so isV3Comp answers false, until config has been updated; the model is
        // therefore never built from config read before that point.
        if (!ConfigUpdateChecker.isConfigUpdated()) {
            return null;
        }

        if (!initialized) {
            loadGrayModel();
            ConfigProvider configCenter = VitaContext.getConfigCenter();
            configCenter.registerConfigListener("component.comp_v3_migrate_key_map", false,
                    V3CompUtils::onMigrateKeyChanged);
            initialized = true;
        }
        return grayModel;
    }

    private static void loadGrayModel() {
        V3CompGrayModel model = JSONFormatUtils.fromJson(
                VitaContext.getConfigCenter().getString("component.comp_v3_migrate_key_map", DEFAULT_CONFIG),
                V3CompGrayModel.class);
        if (model == null) {
            model = new V3CompGrayModel();
        }
        // 默认so组件
        if (AbSwitchUtil.isV3SoEnabled()) {
            // Each reload builds a fresh model before appending the cached so list, so so
            // components are not duplicated across reloads.
            model.v3Comps.addAll(getSoComps());
        }
        grayModel = model;
    }

    private static List<String> getSoComps() {
        if (soCompList == null) {
            List<String> result = new ArrayList<>();
            // The config maps a component name to an AB key. A non-empty key adds the component
            // when that AB is true, and an empty key adds it only when the default-so switch is
            // on; for example {"libx":""} with that switch on yields ["libx"].
            Map<String, String> soCompsMap = JSONFormatUtils.parseJson(VitaContext.getConfigCenter().getString(V3_SO_COMPONENTS_KEY, "{}"), new TypeToken<Map<String, String>>() {
            });
            if (soCompsMap != null && !soCompsMap.isEmpty()) {
                Set<Map.Entry<String, String>> entries = soCompsMap.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    if (entry == null) {
                        continue;
                    }
                    String compName = entry.getKey();
                    if (TextUtils.isEmpty(compName)) {
                        continue;
                    }
                    String ab = entry.getValue();
                    if ((!TextUtils.isEmpty(ab) && AbTest.isTrue(ab, false)) ||
                            (TextUtils.isEmpty(ab) && AbSwitchUtil.isDefaultV3SoEnabled())) {
                        result.add(compName);
                    }
                }
            }
            soCompList = result;
        }
        return soCompList;
    }

    /**
     * Reparsing replaces the model and with it the cached white lists; the so list and fetch list
     * stay cached.
     */
    private static void onMigrateKeyChanged(String key, String newVal) {
        loadGrayModel();
    }

    public static class V3CompGrayModel {

        @SerializedName("v3_gray_components")
        private Map<String, String> grayComps = new HashMap<>();

        @SerializedName("v3_components")
        private List<String> v3Comps = new ArrayList<>();

        @SerializedName("prefix_components")
        private Map<String, String> prefixComponents = new HashMap<>();

        private List<String> v3WhiteComps;

        private List<String> v3WhiteCompsPrefix;

        /**
         * Here the gray map values are config keys read through getStringOrDefault and parsed by
         * parseBooleanSafely, not AB keys; for example {"compA":"k1"} adds compA only when config
         * k1 parses as true. The result is cached on this model instance.
         */
        public List<String> getV3Comps() {
            if (v3WhiteComps != null) {
                return v3WhiteComps;
            }

            List<String> CompsWhite = new ArrayList<>(v3Comps);
            Set<String> grayKeys = grayComps.keySet();
            for (String comp : grayKeys) {
                String key = (String) NullSafeOps.safeMapGet(grayComps, comp);
                String ab = VitaContext.getConfigCenter().getStringOrDefault(key, "false");
                if (SafeCalls.parseBooleanSafely(ab)) {
                    CompsWhite.add(comp);
                }
            }
            v3WhiteComps = CompsWhite;

            return v3WhiteComps;
        }

        public List<String> getV3CompsPrefix() {
            if (v3WhiteCompsPrefix != null) {
                return v3WhiteCompsPrefix;
            }

            // Starts empty and takes only the map keys whose config flag parses as true, because
            // prefix_components has no unconditional list; the result is cached like getV3Comps.
            List<String> CompsPrefixWhite = new ArrayList<>();
            Set<String> grayKeys = prefixComponents.keySet();
            for (String comp : grayKeys) {
                String key = (String) NullSafeOps.safeMapGet(prefixComponents, comp);
                String ab = VitaContext.getConfigCenter().getStringOrDefault(key, "false");
                if (SafeCalls.parseBooleanSafely(ab)) {
                    CompsPrefixWhite.add(comp);
                }
            }
            v3WhiteCompsPrefix = CompsPrefixWhite;

            return v3WhiteCompsPrefix;
        }

    }
}
