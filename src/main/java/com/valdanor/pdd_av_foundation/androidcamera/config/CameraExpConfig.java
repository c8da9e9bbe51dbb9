/*
 * Keeps an insertion-ordered table from remote config key to a MatchCondition. For a
 * DeviceRequest, it reads the remote JSON of each key whose condition the device meets and merges
 * the JSON fields into the caller's integer and string option maps. Conditions are registered with
 * putRule before applyRemoteConfig runs. A condition passes when each of its five lists is null,
 * empty or holds the request's value. Values that convert to an int go to the integer map, other
 * non-empty values go to the string map, and a later key overwrites an option already written by
 * an earlier one.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 远程实验配置管理
 * 支持根据条件获取，远程配置 matchesRule -> updateOptTableWithRemoteConfig
 *
 */
public class CameraExpConfig {

    private static final String TAG = "CameraExpConfig";

    /**
     * 根据设备信息获取实验配置
     * - 存放获取实验配置的条件
     * - Key：实验ConfigKey, Value:远程实验可以配置的命中条件
     */
    private HashMap<String, MatchCondition> rules = new LinkedHashMap<>();

    /**
     * 远程实验命中条件
     */
    public static class MatchCondition {
        // 允许的请求Key
        public List<String> keys;
        // 允许的请求类型
        public List<Integer> types;
        // 允许的品牌
        public List<String> brands;
        // 允许的手机型号
        public List<String> models;
        // 允许的平台信息
        public List<String> platforms;

        /**
         * A null or empty key list places no limit; otherwise the request key must equal one entry
         * exactly, case included.
         */
        private boolean matchesKey(DeviceRequest request) {
            if (keys == null || keys.isEmpty()) {
                return true;
            }
            Iterator iterator = NullSafeOps.safeListIterator(keys);
            while (iterator.hasNext()) {
                if (NullSafeOps.safeStringEquals((String) iterator.next(), request.key)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Types compare as plain ints after unboxing each list entry; a null or empty list accepts
         * any type.
         */
        private boolean matchesType(DeviceRequest request) {
            if (types == null || types.isEmpty()) {
                return true;
            }
            Iterator iterator = NullSafeOps.safeListIterator(types);
            while (iterator.hasNext()) {
                if (UnboxGuard.safeIntValue((Integer) iterator.next()) == request.type) {
                    return true;
                }
            }
            return false;
        }

        private boolean matchesBrand(DeviceRequest request) {
            if (brands == null || brands.isEmpty()) {
                return true;
            }

            // A request without a brand fails only when a brand list is actually set.
            if (request.brand == null) {
                return false;
            }
            Iterator iterator = NullSafeOps.safeListIterator(brands);
            while (iterator.hasNext()) {
                // Both sides are lowercased, so a list entry "AbC" matches a device brand "abc".
                if (NullSafeOps.safeStringEquals(((String) iterator.next()).toLowerCase(), request.brand.toLowerCase())) {
                    return true;
                }
            }
            return false;
        }

        private boolean matchesModel(DeviceRequest request) {
            if (models == null || models.isEmpty()) {
                return true;
            }

            if (request.model == null) {
                return false;
            }
            Iterator iterator = NullSafeOps.safeListIterator(models);
            while (iterator.hasNext()) {
                if (NullSafeOps.safeStringEquals(((String) iterator.next()).toLowerCase(), request.model.toLowerCase())) {
                    return true;
                }
            }
            return false;
        }

        private boolean matchesPlatform(DeviceRequest request) {
            if (platforms == null || platforms.isEmpty()) {
                return true;
            }

            // Platform works like brand: a null platform fails only against a non-empty list, and
            // the comparison ignores case.
            if (request.platform == null) {
                return false;
            }
            Iterator iterator = NullSafeOps.safeListIterator(platforms);
            while (iterator.hasNext()) {
                if (NullSafeOps.safeStringEquals(((String) iterator.next()).toLowerCase(), request.platform.toLowerCase())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * All five checks must pass, and evaluation stops at the first failure; for example,
         * brands ["abc"] with the other lists empty and a request brand "ABC" gives true.
         */
        public boolean matches(DeviceRequest request) {
            return matchesKey(request) && matchesType(request) && matchesBrand(request) && matchesModel(request) && matchesPlatform(request);
        }

    }

    /**
     * 客户端获取实验配置
     */
    public static class DeviceRequest {
        // 请求Key
        public String key;
        // 请求类型, 有效值为 1 或 2
        public int type;
        // 设备品牌
        public String brand;
        // 手机型号
        public String model;
        // 平台信息
        public String platform;

        /**
         * Only key and type come from the caller; brand and model are read from android.os.Build
         * and platform from the FeatureSwitchShell snapshot, so the request describes the running
         * device.
         */
        public DeviceRequest(String key, int type) {
            this.key = key;
            this.type = type;
            this.brand = Build.BRAND;
            this.model = Build.MODEL;
            this.platform =   FeatureSwitchShell.getInstance().getSnapshot();
        }
    }

    /**
     * 推入一条远程实验配置选择条件
     * @param rule 远程实验配置，实验获取条件
     */
    public void putRule(String configKey, MatchCondition rule) {
        // Stores the condition under configKey; applyRemoteConfig later fetches the remote value
        // named by that same key.
        NullSafeOps.safeHashMapPut(rules, configKey, rule);
    }

    /**
     * 当前设备可以命中相应的实验条件
     * @param key 当前需要获取的实验ConfigKey
     * @param request 需要获取实验的条件
     * @return 可以命中配置
     */
    private boolean matchesRule(String key, DeviceRequest request) {
        // A null key or request never matches, so nothing is merged for it.
        if (key == null || request == null) {
            return false;
        }
        // A key without a stored condition counts as matching every device.
        if (rules.containsKey(key)) {
            return ((MatchCondition) NullSafeOps.safeHashMapGet(rules, key)).matches(request);
        }
        return true;
    }

    /**
     * 在原始参数表基础上，根据DeviceRequest更新到机型适配表中
     * @param request 获取实验条件
     * @param opts 数字参数，需要配置实验可更新
     * @param flagOpts 字符串参数，需要配置实验可更新
     */
    public void applyRemoteConfig(DeviceRequest request, HashMap<String, Integer> opts, HashMap<String, String> flagOpts) {
        try {
            for (String key: rules.keySet()) {
                if (matchesRule(key, request)) {
                    String error = "[" + key + "]";
                    // An absent config reads as the empty default and is only logged.
                    String jsonStr = RemoteConfig.getInstance().getStringWithDefault(key, "");

                    if (!TextUtils.isEmpty(jsonStr)) {

                        // Malformed JSON for one key is logged and skipped, and the loop goes on
                        // with the next key; options already copied from that key stay in the
                        // maps.
                        try {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            Iterator<String> keys = jsonObject.keys();
                            while (keys.hasNext()) {
                                String optName = keys.next();
                                if (!TextUtils.isEmpty(optName)) {
                                    if (jsonObject.has(optName)) {
                                        // optInt converts numbers and numeric strings (3, "3" and
                                        // 3.9 all give 3) and returns the MIN_VALUE fallback
                                        // otherwise; a real value of -2147483648 therefore also
                                        // falls to the string branch.
                                        int optValue = jsonObject.optInt(optName, Integer.MIN_VALUE);
                                        if (optValue != Integer.MIN_VALUE) {
                                            opts.put(optName, optValue);
                                            Logger.i(TAG, error + optName + ": " + optValue);
                                        } else {
                                            // Non-numeric values such as true or "hdr" are kept as
                                            // their text in the string map; an empty result is
                                            // only logged.
                                            String optValueStr = jsonObject.optString(optName);
                                            if (!TextUtils.isEmpty(optValueStr)) {
                                                flagOpts.put(optName, optValueStr);
                                                Logger.i(TAG, error + optName + ": " + optValueStr);
                                            } else {
                                                Logger.i(TAG, error + optName + " : " + "wrong opt");
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e2) {
                            Logger.i(TAG, error + "wrong json 2:" + jsonStr);
                        }
                    } else {
                        Logger.i(TAG, error + "empty json");
                    }
                }
            }
        } catch (Exception e) {
            // An exception outside the per-key JSON parsing ends the whole loop, so keys not yet
            // visited are not applied.
            Logger.i(TAG,"updateOptTableWithRemoteConfig error");
        }

    }

}
