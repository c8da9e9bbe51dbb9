/*
 * A lazily created singleton wraps the "pdd_config_common" KvStore. Its constructor copies a fixed
 * set of string keys, once, from the legacy SharedPreferences file of the same name before
 * getInstance() returns the instance. Callers then use the typed getters or getPrefs() directly,
 * and a persisted flag stops the copy from running again on later launches.
 */
package com.melvetor.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

/**
 * pdd_config_common 的 KV 存储，首次创建时从旧的 SharedPreferences 迁移数据
 */
@Deprecated
public class CommonConfigPrefs {

    /**
     * Assigned only inside the class-locked block of getInstance(), so the constructor and its
     * migration run once per process, on whichever thread calls first.
     */
    private static CommonConfigPrefs instance;
    private final KvStore prefs;

    private CommonConfigPrefs() {
        // The store must exist before migrateLegacyPrefs(), because that method reads and writes
        // it through getPrefs().
        prefs = KvStoreFactory.create("pdd_config_common", true);
        migrateLegacyPrefs();
    }

    public static CommonConfigPrefs getInstance() {
        if (instance == null) {
            synchronized (CommonConfigPrefs.class) {
                if (instance == null) {
                    instance = new CommonConfigPrefs();
                }
            }
        }

        return instance;
    }

    private void migrateLegacyPrefs() {
        // Returns early once the flag is set, so the legacy file is opened only on the first run.
        if (this.getPrefs().getBoolean("__oksp_migrate__", false)) return;
        SharedPreferences legacy = openLegacyPrefs();
        SharedPreferences cur = this.getPrefs();
        SharedPreferences.Editor ed = cur.edit();
        String[] keys = { "jsSecureKey___ACCESS_TOKEN__", "jsSecureKey___USER_UID__", "pdd_id", "key_last_user_id",
                "jsSecureKey___LAST_ACCESS_TOKEN__", "userAgentString" };
        for (String k : keys) {
            // Keys already in the new store are kept. A key missing from both stores is written as
            // "" (the default passed in), so after this loop contains() is true for every listed
            // key.
            if (!cur.contains(k)) {
                ed.putString(k, NullSafeOps.safeGetSharedString(legacy, k, ""));
            }
        }
        // The flag goes into the same editor as the copied keys, so a single asynchronous apply()
        // persists them together.
        ed.putBoolean("__oksp_migrate__", true).apply();
    }

    private static SharedPreferences openLegacyPrefs() {
        Context ctx = NewBaseApplication.getContext();
        return ctx.getSharedPreferences("pdd_config_common", Context.MODE_MULTI_PROCESS);
    }

    public KvStore getPrefs() {
        return prefs;
    }

    public String getAccessToken() {
        return getPrefs().getString("jsSecureKey___ACCESS_TOKEN__", "");
    }

    public String getLocalIp() {
        return getPrefs().getString("longlink_local_ip", "");
    }

    public String getLocalPort() {
        return getPrefs().getString("longlink_local_port", "");
    }

    public String getUserUid() {
        return getPrefs().getString("jsSecureKey___USER_UID__", "");
    }
}
