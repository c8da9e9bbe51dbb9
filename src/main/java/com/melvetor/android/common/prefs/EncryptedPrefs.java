/*
 * Keeps account-sensitive strings in the encrypted app-info store: token, user name, unmasked
 * mobile, org name and the last typed login phone. Every getter and setter goes through getPrefs,
 * which first runs a one-time migration that moves these keys out of the plain app-info store.
 * Setting the access token also updates the login status in StartupPrefs. The migration flag is
 * persisted in the encrypted store and mirrored in memory.
 */
package com.melvetor.android.common.prefs;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.kv.KvStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EncryptedPrefs {

    // 迁移完成标识
    static boolean isMigrated() {
        // The persisted flag is read once to seed MigrationFlagHolder.migrated.
        return PrefsHolder.getEncryptedAppInfo().getBoolean("had_migrated", false);
    }

    static void markMigrated() {
        PrefsHolder.getEncryptedAppInfo().putBoolean("had_migrated", true);
    }

    public static void setOrgName(String orgName) {
        getPrefs().putString("station_org_name", orgName);
    }

    public static String getOrgName() {
        return getPrefs().getString("station_org_name", "");
    }

    public static void setAccessToken(String accessToken) {
        // A null or empty token counts as logged out; for example, "" leads to setLoggedIn(false).
        // The status is written before the token.
        boolean login = !TextUtils.isEmpty(accessToken);
        StartupPrefs.setLoggedIn(login);
        getPrefs().putString("station_access_token", accessToken);
    }

    public static String getAccessToken() {
        return getPrefs().getString("station_access_token", "");
    }

    public static String getUserName() {
        return getPrefs().getString("station_user_name", "");
    }

    public static void setUserName(String userName) {
        getPrefs().putString("station_user_name", userName);
    }

    public static String getUnMosaicMobile() {
        return getPrefs().getString("station_user_un_mosaic_mobile", "");
    }

    public static void setUnMosaicMobile(String mobile) {
        getPrefs().putString("station_user_un_mosaic_mobile", mobile);
    }

    public static void setLastLoginInputPhone(String phone) {
        getPrefs().putString("last_login_input_phone", phone);
    }

    public static String getLastLoginInputPhone() {
        return getPrefs().getString("last_login_input_phone", "");
    }

    // 单例迁移标志
    private static class MigrationFlagHolder {
        /**
         * Being in a holder class, the persisted flag is loaded only on the first
         * migrateSensitiveData call.
         */
        private static volatile boolean migrated = isMigrated();
    }

    private static final Object migrationLock = new Object();

    private static void migrateSensitiveData() {
        // The volatile read skips the lock after migration. The recheck inside the lock stops two
        // threads from migrating at the same time.
        if (MigrationFlagHolder.migrated) {
            return;
        }
        synchronized (migrationLock) {
            if (MigrationFlagHolder.migrated) {
                return;
            }

            PLog.i("EncryptedMmkv", "start migrate sensitive data");
            List<String> migrateKeys = new ArrayList<String>() {{
                add("station_access_token");
                add("station_user_name");
                add("station_user_un_mosaic_mobile");
                add("station_org_name");
                add("last_login_input_phone");
            }};
            Iterator iterator = NullSafeOps.safeListIterator(migrateKeys);
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = PrefsHolder.getAppInfo().getString(key, "");
                // Empty values are not copied, and their plain entries are left as they are.
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                // The value is copied before it is removed, so it exists in at least one store at
                // every step.
                PrefsHolder.getEncryptedAppInfo().putString(key, value);
                PrefsHolder.getAppInfo().remove(key);
            }
            // The flag is persisted first and then set in memory, and only after all five keys
            // have been processed.
            markMigrated();
            MigrationFlagHolder.migrated = true;
        }
    }

    private static KvStore getPrefs() {
        migrateSensitiveData();
        return PrefsHolder.getEncryptedAppInfo();
    }

}
