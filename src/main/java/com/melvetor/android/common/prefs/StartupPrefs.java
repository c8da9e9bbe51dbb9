/*
 * Stores startup-time values in the startup store: login status, the elder-mode flag, device
 * score, uid and business type. Every access goes through getPrefsAfterMigration, which first
 * moves these values out of the plain app-info store once. A persisted flag stops the migration
 * from running again. Login state is stored as the string "is_login" or "is_not_login" with a
 * volatile in-memory cache. When the status is undefined, it is derived from the encrypted access
 * token. The elder-mode key is tied to the stored uid.
 */
package com.melvetor.android.common.prefs;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.kv.KvStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StartupPrefs {
    // 迁移完成标识
    static boolean hasMigratedToStartup() {
        // Read once to seed MigratedHolder.migrated.
        return PrefsHolder.getStartupPrefs().getBoolean("had_migrated_to_startup", false);
    }

    static void markMigratedToStartup() {
        PrefsHolder.getStartupPrefs().putBoolean("had_migrated_to_startup", true);
    }

    //设备是否是老年机模式
    public static void setElderMode(boolean isElderMode) {
        // The key includes the current uid, so the flag is kept per uid. An empty uid gives the
        // bare prefix.
        getPrefsAfterMigration().putBoolean(elderModeKey(), isElderMode);
    }

    public static boolean isElderMode() {
        return getPrefsAfterMigration().getBoolean(elderModeKey(), false);
    }

    // 登录状态的内存缓存
    private static volatile Boolean loggedInCache;
    private static final Object loginLock = new Object();
    private static final Object migrationLock = new Object();

    public static boolean isLoggedIn() {
        // Fast path. After the first resolution, the store is never read again for this value.
        if (loggedInCache != null) {
            return UnboxGuard.unboxBoolean(loggedInCache);
        }
        synchronized (loginLock) {
            if (loggedInCache != null) {
                return UnboxGuard.unboxBoolean(loggedInCache);
            }
            // The "undefined" default marks a status that has never been written.
            String status = getPrefsAfterMigration().getString("login_status", "undefined");
            boolean login;
            if(NullSafeOps.safeStringEquals("undefined", status)) {
                // On first use, the status is derived from the token and written back. For
                // example, token "abc" stores "is_login" and caches true. This read also triggers
                // EncryptedPrefs' own migration.
                String accessToken = EncryptedPrefs.getAccessToken();
                login = !TextUtils.isEmpty(accessToken);
                setLoggedIn(login);
            } else {
                // Any stored string other than "is_login" counts as logged out.
                login = NullSafeOps.safeStringEquals("is_login", status);
            }

            loggedInCache = login;
            return login;
        }
    }

    public static void setDeviceScore(long deviceScore) {
        getPrefsAfterMigration().putLong("station_device_score", deviceScore);
    }

    // 获取设备打分, -1:分数不存在
    public static long getDeviceScore() {
        // -1 means no score has been stored.
        return getPrefsAfterMigration().getLong("station_device_score", -1);
    }

    public static void setUid(String uid) {
        getPrefsAfterMigration().putString("station_uid", uid);
    }

    public static String getUid() {
        return getPrefsAfterMigration().getString("station_uid", "");
    }

    /**
     * 业务类型，默认为 1
     */
    public static int getBizType() {
        return getPrefsAfterMigration().getInt("station_biz_type", 1);
    }

    public static void setBizType(int bizType) {
        getPrefsAfterMigration().putInt("station_biz_type", bizType);
    }

    public static String elderModeKey() {
        String uid = getUid();
        return "device_is_elder_mode" + uid;
    }

    public static void setLoggedIn(boolean loggedIn) {
        getPrefsAfterMigration().putString("login_status", loggedIn ? "is_login" : "is_not_login");
        // The cache is updated after the write, so isLoggedIn returns the new value without
        // reading the store.
        loggedInCache = loggedIn;
    }

    public static boolean hasElderModeKey() {
        String[] allKeys = getPrefsAfterMigration().getAllKeys();
        // A null key array yields false. This separates a flag that was never set from one stored
        // as false.
        return allKeys != null && Arrays.asList(allKeys).contains(elderModeKey());
    }


    // 单例迁移标志
    private static class MigratedHolder {
        /**
         * Being in a holder class, the persisted flag is loaded only on the first
         * migrateFromAppInfo call.
         */
        private static volatile boolean migrated = hasMigratedToStartup();
    }

    private static void migrateFromAppInfo() {
        // The volatile read skips the lock after migration. The recheck inside the lock stops two
        // threads from migrating at the same time.
        if (MigratedHolder.migrated) {
            return;
        }
        synchronized (migrationLock) {
            if (MigratedHolder.migrated) {
                return;
            }

            PLog.i("StartMMkv", "start migrate startup data");
            KvStore appInfo = PrefsHolder.getAppInfo();
            KvStore startupPrefs = PrefsHolder.getStartupPrefs();
            // Missing old values are not written, so the getters fall back to the defaults -1, 1
            // and "", the same as before migration.
            String[] oldKeys = appInfo.getAllKeys();
            // A null key array is treated as empty, so nothing is copied.
            List<String> oldKeyList = oldKeys == null ? new ArrayList<String>() : Arrays.asList(oldKeys);
            if (oldKeyList.contains("station_device_score")) {
                startupPrefs.putLong("station_device_score", appInfo.getLong("station_device_score", -1));
                appInfo.remove("station_device_score");
            }
            if (oldKeyList.contains("station_biz_type")) {
                startupPrefs.putInt("station_biz_type", appInfo.getInt("station_biz_type", 1));
                appInfo.remove("station_biz_type");
            }
            if (oldKeyList.contains("station_uid")) {
                startupPrefs.putString("station_uid", appInfo.getString("station_uid", ""));
                appInfo.remove("station_uid");
            }
            // Elder-mode keys are found by prefix, so the keys for every uid suffix move, not only
            // the current one.
            List<String> migrateKeys = collectElderModeKeys();
            Iterator iterator = NullSafeOps.safeListIterator(migrateKeys);
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // Only keys that exist are listed, so the false default is not expected to apply
                // here.
                startupPrefs.putBoolean(key, appInfo.getBoolean(key, false));
                appInfo.remove(key);
            }
            // The flag is persisted first and then set in memory, and only after every key has
            // been moved.
            markMigratedToStartup();
            MigratedHolder.migrated = true;
        }
    }

    private static List<String> collectElderModeKeys() {
        List<String> migrateKeys = new ArrayList<>();
        String[] keys = PrefsHolder.getAppInfo().getAllKeys();
        if (keys != null) {
            for (String key : keys) {
                if (isElderModeKey(key)) {
                    migrateKeys.add(key);
                }
            }
        }
        return migrateKeys;
    }

    private static KvStore getPrefsAfterMigration() {
        migrateFromAppInfo();
        return PrefsHolder.getStartupPrefs();
    }

    private static boolean isElderModeKey(String key) {
        // Matches the bare prefix as well as any uid appended to it.
        return key.startsWith("device_is_elder_mode");
    }
}
