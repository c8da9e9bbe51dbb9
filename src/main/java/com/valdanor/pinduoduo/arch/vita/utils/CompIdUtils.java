/*
 * Turns component keys into the ids used in reports. A key whose text after the first 12
 * characters has a lowercase MD5 found in a configurable list is replaced by the MD5 of the whole
 * key; any other key passes through unchanged. The list sits in a volatile static field. It is
 * loaded when the class initializes and loaded again on every change to the
 * "vita.ignore_comp_sub_md5" config entry. Each load swaps in a new list reference instead of
 * editing the old one.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.vita.patch.util.Md5Utils;

import java.util.ArrayList;
import java.util.List;

public class CompIdUtils {

    /**
     * Replaced as a whole on each load, so readers always see one complete list. This initializer
     * runs before the static block, so the field is never null.
     */
    private static volatile List<String> ignoredMd5List = new ArrayList<>();

    static {
        loadIgnoreList();
        // Registered after the first load, so a change callback always finds a list already in
        // place.
        Configuration.getInstance().staticRegisterListener("vita.ignore_comp_sub_md5", false, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String value, String oldValue) {
                Logger.i("Vita.CompIdUtils", "onConfigChanged, key is %s", key);
                refreshIgnoreList();
            }
        });
    }

    public static String getCompId(String compKey) {
        if (TextUtils.isEmpty(compKey)) {
            return "";
        }
        // Keys shorter than 12 characters have no suffix to hash and are reported as they are; for
        // example, "abc" returns "abc".
        if (NullSafeOps.safeStringLength(compKey) < 12) {
            return compKey;
        }
        // Takes the suffix starting at index 12; a 20-character key yields its last 8 characters.
        String compVersion = SafeOperations.safeSubstring(compKey, 12);
        String md5 = Md5Utils.md5OfLowerCase(compVersion);
        // On a match the report carries the digest of the full key instead of the raw key.
        if (ignoredMd5List.contains(md5)) {
            return Md5Utils.md5OfLowerCase(compKey);
        }
        return compKey;
    }

    /**
     * Runs the same suffix test as getCompId without hashing the key. It is true only for keys of
     * at least 12 characters whose suffix digest is listed.
     */
    public static boolean isIgnoredComp(String compKey) {
        if (TextUtils.isEmpty(compKey)) {
            return false;
        }
        if (NullSafeOps.safeStringLength(compKey) < 12) {
            return false;
        }
        String compVersion = SafeOperations.safeSubstring(compKey, 12);
        String md5 = Md5Utils.md5OfLowerCase(compVersion);
        return ignoredMd5List.contains(md5);
    }

    static void refreshIgnoreList() {
        loadIgnoreList();
    }

    private static void loadIgnoreList() {
        String shouldIgnoreCompMd5Str = Configuration.getInstance().getConfiguration("vita.ignore_comp_sub_md5",
                "[\"f2a7a9465bd586e2c20fe329b4c06b4e\",\"353fea5deb6fec2344fc91d32fad995e\",\"d97761eaa60e040d2c542b03958dab46\",\"7f671b7bcfc947f3a8d3dda5baa60712\",\"302d7b1d081ad80d5c79b0a470f02ec8\"]");
        Logger.i("Vita.CompIdUtils", "shouldIgnoreCompMd5Str is %s", shouldIgnoreCompMd5Str);
        List<String> newIgnoredMd5List = GsonUtil2.fromJsonType(shouldIgnoreCompMd5Str, new TypeToken<List<String>>(){}.getType());
        // If the config value does not parse to a list, the current list is kept. On the first
        // load that is the empty initial list.
        if (newIgnoredMd5List == null){
            newIgnoredMd5List = ignoredMd5List;
        }
        ignoredMd5List = newIgnoredMd5List;

        Logger.i("Vita.CompIdUtils", "shouldIgnoreCompSubMd5 size is %s", NullSafeOps.safeListSize(newIgnoredMd5List));
    }

}
