/*
 * Looks up the patch upgrade info for the running app from remote configuration. readTinkerConfig
 * picks a configuration key from the APK architecture through resolveConfigKey. readConfigV2 then
 * reads that key's value as a JSON object that maps internal numbers to patch-info JSON strings,
 * and parses the entry for the current internal number into PatchUpgradeInfo. The chosen key is
 * cached in a static field. A missing value, a missing entry or bad JSON yields null and is only
 * logged.
 */
package com.valdanor.pinduoduo.upgrade.config;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.upgrade.log.CommonLog;
import com.valdanor.pinduoduo.upgrade.util.ApkArchUtil;

import java.util.Map;

public class TinkerConfigReader {

    private static final String TAG = "Upgrade.CommonReadConfig";

    /**
     * Empty means not yet resolved; resolveConfigKey fills it once the architecture maps to a key.
     */
    private static String cachedConfigKey = "";

    /**
     * Returns null when no patch info applies, so callers must handle null.
     */
    public static PatchUpgradeInfo readTinkerConfig() {
        CommonLog.log(TAG, "readTinkerConfig start.");
        String configKey = resolveConfigKey();
        PatchUpgradeInfo upgradeInfo = readConfigV2(configKey);
        if (upgradeInfo != null) return upgradeInfo;

        return null;
    }

    /**
     * 配置内容为 internalNo 到补丁信息 JSON 字符串的映射，取当前 internalNo 对应的补丁信息
     */
    private static PatchUpgradeInfo readConfigV2(String configKey) {
        CommonLog.log(TAG, "readConfigV2 start, key:" + configKey);
        // With the empty default, a missing key takes the else branch below and returns null.
        String patchMapStr = Configuration.getInstance().getConfiguration(configKey, "");
        if (!TextUtils.isEmpty(patchMapStr)) {
            // 解析patchMap
            try {
                CommonLog.log(TAG, "[readConfigV2, key=" + configKey + "] " + patchMapStr);
                // The anonymous subclass keeps the generic type Map<String, String> at runtime so
                // Gson can build a typed map.
                TypeToken<Map<String, String>> typeToken = new TypeToken<Map<String, String>>() {
                };
                Gson gson = (Gson) Foundation.getInstance().getServices().getDefaultGson().get();
                Map<String, String> patchMap = gson.fromJson(patchMapStr, typeToken.getType());
                if (patchMap != null) {
                    CommonLog.log(TAG, "[readConfigV2, patchMap] resolve success");

                    // 读取patchInfo
                    String internalNo = "" + Foundation.getInstance().getAppTools().getInternalNo();
                    // The internal number is made a string by prefixing "", since JSON object keys
                    // are strings; internal number 123 looks up key "123", and a missing key
                    // returns null before any further parsing.
                    if (!patchMap.containsKey(internalNo)) {
                        CommonLog.log(TAG, "[readPatchMap, internalNo = " + internalNo + "] null");
                        return null;
                    }

                    String patchInfoStr = (String) NullSafeOps.safeMapGet(patchMap, internalNo);
                    CommonLog.log(TAG, "[readConfigV2, internalNo = " + internalNo + ", patchInfoStr:]" + patchInfoStr);

                    Gson gson1 = (Gson) Foundation.getInstance().getServices().getDefaultGson().get();
                    // The map entry is itself a JSON string, so it is parsed a second time, now
                    // into PatchUpgradeInfo.
                    PatchUpgradeInfo patchInfo = gson1.fromJson(patchInfoStr, PatchUpgradeInfo.class);
                    if (patchInfo != null) {
                        CommonLog.log(TAG, "[readPatchMap, internalNo = " + internalNo + ", patchInfoStr] resolve success");
                        return patchInfo;
                    } else {
                        CommonLog.log(TAG, "[readPatchMap, internalNo = " + internalNo + ", patchInfoStr] resolve error");
                    }

                } else {
                    CommonLog.log(TAG, "[readConfigV2, patchMap] resolve error");
                }
            } catch (Exception e) {
                // Any parse exception, such as a value that is not a JSON object, is treated as no
                // patch.
                CommonLog.log(TAG, "[readConfigV2] resolve Json error, patchMapStr:" + patchMapStr);
                return null;
            }

        } else {
            CommonLog.log(TAG, "[readConfigV2, key=" + configKey + "] null.");
        }
        return null;
    }

    private static String resolveConfigKey() {
        if (!TextUtils.isEmpty(cachedConfigKey)) return cachedConfigKey;

        String apkArch = ApkArchUtil.getApkArch();
        // Maps "ARM32", "ARM64" and "ALL" to distinct keys; any other value leaves the cache
        // empty, so the next call resolves it again.
        switch (apkArch) {
            case "ARM32":
                cachedConfigKey = "upgrade.tinkerPatchInfos";
                break;
            case "ARM64":
                cachedConfigKey = "upgrade.tinkerPatchInfos_arm64";
                break;
            case "ALL":
                cachedConfigKey = "upgrade.tinkerPatchInfos_all";
                break;
        }
        return cachedConfigKey;
    }
}
