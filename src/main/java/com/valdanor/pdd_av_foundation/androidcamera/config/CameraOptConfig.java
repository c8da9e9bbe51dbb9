/*
 * Stores device-adaptation rules grouped by condition key and, for a valid DeviceRequest, copies
 * the integer and string overrides of every matching rule into the caller's maps. Lookup goes from
 * generic to specific: with request key "cam" and type 1, the keys visited are "*", "*|*", "*|1",
 * "cam", "cam|*", "cam|1". Each match overwrites earlier values, so the most specific rule wins. A
 * rule applies when each of its brand, model and region lists is null, empty or contains the
 * device's lowercased value.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraExpConfig.DeviceRequest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 推荐参数配置管理
 *
 */
public class CameraOptConfig {

    private static final String TAG = "CameraOptConfig";

    /**
     * 按照条件规则执行优化参数
     */
    public static class OptRule {

        // 规则生效品牌, 白名单
        public ArrayList<String> brands;
        // 规则生效机型, 白名单
        public ArrayList<String> models;
        // 规则生效平台信息, 白名单
        public ArrayList<String> regions;

        // 字串 - Key，Value参数
        public Map<String, String> stringOverrides = new HashMap<>();
        // 整数 - Key，Value参数
        public Map<String, Integer> intOverrides =  new HashMap<>();
        // 选择条件key ，不同的规则
        public String conditionKey = "";
    }

    /**
     * Maps each condition key to its rules, kept in the order addRule received them.
     */
    private Map<String, ArrayList<OptRule>> rulesByKey = new HashMap<>();

    private void logRule(OptRule rule, boolean match) {
        String prefix = match ? "[MatchConfig]" : "[InsertConfig]";
        Logger.i(TAG, prefix + "=======================");
        Logger.i(TAG, prefix + "conditions: " + rule.conditionKey);
        if (rule.brands != null) {
            Logger.i(TAG, prefix + "brand: " + rule.brands);
        }
        if (rule.models != null) {
            Logger.i(TAG, prefix + "model: " + rule.models);
        }

        Logger.i(TAG, prefix + "--------");
        for (String key : rule.stringOverrides.keySet()) {
            Logger.i(TAG, prefix + key + " : " +  NullSafeOps.safeMapGet(rule.stringOverrides, key));
        }
        for (String key : rule.intOverrides.keySet()) {
            Logger.i(TAG, prefix + key + " : " + NullSafeOps.safeMapGet(rule.intOverrides, key));
        }
    }

    /**
     * 设定一条规则
     */
    public void addRule(OptRule rule) {
        // Rules without a condition key are dropped silently, since the key walk could never reach
        // them.
        if (rule == null || TextUtils.isEmpty(rule.conditionKey)) {
            return;
        }

        ArrayList<OptRule> rules = null;
        if (rulesByKey.containsKey(rule.conditionKey)) {
            rules = (ArrayList<OptRule>) NullSafeOps.safeMapGet(rulesByKey, rule.conditionKey);
        } else {
            rules = new ArrayList<>();
        }
        // There is no duplicate check: adding the same rule twice lists it twice, and it is then
        // applied twice.
        rules.add(rule);
        NullSafeOps.safeMapPut(rulesByKey, rule.conditionKey, rules);
        logRule(rule, false);
    }

    /**
     * 单一规则执行
     * @param key 规则键值
     * @param request 客户端的过滤条件
     * @param opts 需要更新的数字配置
     * @param flagOpts 需要更新的字符串配置
     */
    private void applyRulesForKey(String key,  DeviceRequest request, HashMap<String, Integer> opts, HashMap<String, String> flagOpts
                                          ) {
        if (rulesByKey.containsKey(key)) {
            ArrayList<OptRule> rules = (ArrayList<OptRule>) NullSafeOps.safeMapGet(rulesByKey, key);

            // Within one key, matching rules apply in insertion order, so a later rule overwrites
            // option names it shares with an earlier one.
            for (int i = 0; i < NullSafeOps.safeArrayListSize(rules); i++) {
                if (matchesRule(request, (OptRule) NullSafeOps.safeArrayListGet(rules, i))) {
                    // putAll replaces existing entries, including defaults the caller put in the
                    // maps beforehand.
                    flagOpts.putAll(((OptRule) NullSafeOps.safeArrayListGet(rules, i)).stringOverrides);
                    opts.putAll(((OptRule) NullSafeOps.safeArrayListGet(rules, i)).intOverrides);
                    logRule((OptRule) NullSafeOps.safeArrayListGet(rules, i), true);
                }
            }
        }
    }

    /**
     * 递归规则查找
     * @param curK 上一级匹配键值
     * @param level 当前需要查找的层级
     * @param request 客户端的过滤条件
     * @param opts 需要更新的数字配置
     * @param flagOpts 需要更新的字符串配置
     */
    private void applyRulesForLevel(String curK, int level,  DeviceRequest request, HashMap<String, Integer> opts, HashMap<String, String> flagOpts) {

        ArrayList<String> keys = null;
        switch (level) {
            case 1:
                // Level 1 tries the wildcard first, then the exact request key.
                keys = new ArrayList<>(Arrays.asList("*", request.key));
                break;
            case 2:
                // curK already ends in "|", and the int type is appended as text; for example,
                // "cam|" + 2 gives "cam|2".
                keys = new ArrayList<>(Arrays.asList(curK + "*", curK + request.type));
                break;
            default:
                break;
        }

        // Level 3 and deeper produce no keys, which ends the recursion after two levels.
        if (keys == null)
            return;

        Iterator iterator = NullSafeOps.safeArrayListIterator(keys);
        while (iterator.hasNext()) {
            String curKey = (String) iterator.next();
            // 应用该层级匹配的规则
            applyRulesForKey(curKey, request, opts, flagOpts);

            String nextK = curKey + "|";
            applyRulesForLevel(nextK, level + 1,  request, opts, flagOpts);

        }

    }

    /**
     * 校验请求规则是否正确
     * @param request 请求参数
     * @return 是否正确
     */
    private Boolean isValidRequest(DeviceRequest request) {
        // Platform may be empty, but brand and model must be set because matchesRule lowercases
        // them directly; only types 1 and 2 are accepted.
        return (request != null && !TextUtils.isEmpty(request.key) && (request.type == 1 || request.type == 2) && !TextUtils.isEmpty(request.brand) && !TextUtils.isEmpty(request.model));
    }

    /**
     * 当前请求参数是否满足对应条件
     * @param request 需要验证的请求
     * @param rule 当前规则
     * @return 请求参数是否满足要求
     */
    private boolean matchesRule(DeviceRequest request, OptRule rule) {

        // Only the request side is lowercased and contains is case-sensitive, so rule lists must
        // hold lowercase names; an entry "Abc" never matches.
        if ((rule.brands != null && !rule.brands.isEmpty()) && !rule.brands.contains(request.brand.toLowerCase())) {
            return false;
        }
        if ((rule.models != null && !rule.models.isEmpty()) && !rule.models.contains(request.model.toLowerCase())) {
            return false;
        }
        // When a region list is set, a request with an empty platform is rejected.
        if ((rule.regions != null && !rule.regions.isEmpty()) && !(!TextUtils.isEmpty(request.platform) && rule.regions.contains(request.platform.toLowerCase()))) {
            return false;
        }

        return true;
    }

    /**
     * 根据请求参数更新当前参数
     * @param request 请求参数
     * @param opts 需要更新的数字配置
     * @param flagOpts 需要更新的字符串配置
     */
    public void applyRequest(DeviceRequest request, HashMap<String, Integer> opts, HashMap<String, String> flagOpts) {
        // An invalid request leaves both maps untouched.
        if (!UnboxGuard.safeBooleanValue(isValidRequest(request))) {
            Logger.i(TAG, "verifyExpRequestNode fail");
            return;
        }
        // Starts the walk at level 1 with an empty prefix.
        applyRulesForLevel("", 1, request, opts, flagOpts);
    }
}
