/*
 * Works the same way as the common-config class, but for the "pdd_config" KvStore. The first
 * getInstance() call builds the singleton under the class lock. The constructor copies six listed
 * string keys from the legacy SharedPreferences file of the same name, unless the migration flag
 * is already set.
 */
package com.melvetor.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

/**
 * pdd_config 的 KV 存储，首次创建时从旧的 SharedPreferences 迁移数据
 */
@Deprecated
public class ConfigPrefs {

    private static ConfigPrefs instance;
    private final KvStore prefs;


    private ConfigPrefs() {
        // The store is created before migration because migrateLegacyPrefs() reaches it through
        // getPrefs().
        prefs = KvStoreFactory.create("pdd_config", true);
        migrateLegacyPrefs();
    }


    public static ConfigPrefs getInstance() {

        if (instance == null) {

            synchronized (ConfigPrefs.class) {
                if (instance == null) {
                    instance = new ConfigPrefs();
                }

            }
        }

        return instance;
    }

    private void migrateLegacyPrefs() {
        // Skips the copy and never opens the legacy file once an earlier run has set the flag.
        if (this.getPrefs().getBoolean("__oksp_migrate__", false)) return;
        SharedPreferences legacy = openLegacyPrefs();
        SharedPreferences cur = this.getPrefs();
        SharedPreferences.Editor ed = cur.edit();
        String[] keys = { "MY_UIN_4100", "mipush_reg_id", "huawei_reg_id", "oppo_reg_id", "vivo_reg_id", "meizu_reg_id" };
        for (String k : keys) {
            // Existing keys are never overwritten. Values absent from the legacy file are stored
            // as "", so the key still counts as present afterwards.
            if (!cur.contains(k)) {
                ed.putString(k, NullSafeOps.safeGetSharedString(legacy, k, ""));
            }
        }
        // The copied values and the flag share one editor and one asynchronous apply().
        ed.putBoolean("__oksp_migrate__", true).apply();
    }

    private static SharedPreferences openLegacyPrefs() {
        Context ctx = NewBaseApplication.getContext();
        return ctx.getSharedPreferences("pdd_config", Context.MODE_MULTI_PROCESS);
    }


    public KvStore getPrefs() {
        return prefs;
    }

    /**
     * Reads the migrated UIN key, with "" as the default.
     */
    public String getUin() {
        return getPrefs().getString("MY_UIN_4100", "");
    }


}
