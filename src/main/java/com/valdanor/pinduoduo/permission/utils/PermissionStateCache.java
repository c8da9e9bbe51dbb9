/*
 * Keeps the last known state of three permission groups as the strings "0" (unknown), "1"
 * (granted) and "2" (denied) in the "permission" key-value store. Each getter either reports the
 * stored value or overwrites it, depending on update. For example, a first getStgState(false, x)
 * stores and returns "0", getStgState(true, false) stores "2", and a later getStgState(false,
 * true) returns "2" because granted is ignored when update is false.
 */
package com.valdanor.pinduoduo.permission.utils;

import android.text.TextUtils;

import com.valdanor.pinduoduo.kv.KvStoreFactory;

public class PermissionStateCache {
    // update 为 false 时返回缓存的状态（没有缓存时写入 "0"），否则按 granted 写入 "1" 或 "2"
    public static String getCtState(boolean update, boolean granted) {
        if (!update) {
            String state = KvStoreFactory.getKv("permission", true).getString("is_ct_enabled");
            // Both null and empty count as no record; writing "0" means later reads find a stored
            // value.
            if (!TextUtils.isEmpty(state)) {
                return state;
            }
            KvStoreFactory.getKv("permission", true).putString("is_ct_enabled", "0").apply();
            return "0";
        } else if (!granted) {
            KvStoreFactory.getKv("permission", true).putString("is_ct_enabled", "2").apply();
            return "2";
        } else {
            KvStoreFactory.getKv("permission", true).putString("is_ct_enabled", "1").apply();
            return "1";
        }
    }

    /**
     * Same scheme as getCtState, stored under "is_stg_enabled".
     */
    public static String getStgState(boolean update, boolean granted) {
        if (!update) {
            String state = KvStoreFactory.getKv("permission", true).getString("is_stg_enabled");
            if (!TextUtils.isEmpty(state)) {
                return state;
            }
            KvStoreFactory.getKv("permission", true).putString("is_stg_enabled", "0").apply();
            return "0";
        } else if (!granted) {
            KvStoreFactory.getKv("permission", true).putString("is_stg_enabled", "2").apply();
            return "2";
        } else {
            KvStoreFactory.getKv("permission", true).putString("is_stg_enabled", "1").apply();
            return "1";
        }
    }

    /**
     * Same scheme as getCtState, stored under "is_loc_enabled".
     */
    public static String getLocState(boolean update, boolean granted) {
        if (!update) {
            String state = KvStoreFactory.getKv("permission", true).getString("is_loc_enabled");
            if (!TextUtils.isEmpty(state)) {
                return state;
            }
            KvStoreFactory.getKv("permission", true).putString("is_loc_enabled", "0").apply();
            return "0";
        } else if (!granted) {
            KvStoreFactory.getKv("permission", true).putString("is_loc_enabled", "2").apply();
            return "2";
        } else {
            KvStoreFactory.getKv("permission", true).putString("is_loc_enabled", "1").apply();
            return "1";
        }
    }
}
