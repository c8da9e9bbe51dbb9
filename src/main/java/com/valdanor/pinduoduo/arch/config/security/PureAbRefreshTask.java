/*
 * Mirrors AB flags into marker files: for each key, an empty file named by the key's string hash
 * is created in pureAbDir when AbTest reports the key true and deleted when it reports false, so
 * the file's presence records the flag. Keys come from PureAbTest.createKeySet merged with a JSON
 * string set read from "config.pure_ab_keys". refreshIfEnabled applies the main-process check and
 * the switch before it calls refreshData, and the static initializer prepares the directory when
 * the class loads.
 */
package com.valdanor.pinduoduo.arch.config.security;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.abtest.pure.PureAbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.storage.StorageScope;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public class PureAbRefreshTask {
    private static final String TAG = "AbTestPure.PureAbRefreshTask";
    /**
     * Resolved once at class load, under the BASIC_SUPPORT storage scope.
     */
    private static final File pureAbDir = new File(Storage.getFilesDir(PddActivityThread.getApplication(), StorageScope.BASIC_SUPPORT), "pureAbTest");

    public static void refreshIfEnabled() {
        if (!ProcessUtils.isMainProcess()) {
            return;
        }
        // The switch defaults to true, so the refresh runs unless it is turned off explicitly.
        if (!AbTest.isTrue("open_update_pure_ab_6870", true)) {
            return;
        }
        Logger.i(TAG, "PureAbRefreshTask refresh begin");
        refreshData();
    }
    
    static {
        // dir create
        try {
            // A plain file sitting at the directory path is deleted first so mkdirs can create the
            // directory; catching Throwable keeps a failure here from breaking class
            // initialisation.
            if (pureAbDir.isFile()) {
                Storage.deleteFile(pureAbDir, "com.valdanor.pinduoduo.arch.config.util.PureAbRefreshTask");
            }
            if (!pureAbDir.exists()) {
                pureAbDir.mkdirs();
            }
        } catch (Throwable tr) {
            Logger.e(TAG, "pureAbTest dir create failed", tr);
        }
    }

    /**
     * Synchronized so that two refreshes cannot create and delete the same marker files at the
     * same time.
     */
    public synchronized static void refreshData() {
        Logger.w(TAG, "start refreshData");
        Set<String> updateAbKeys = collectAbKeys();
        for (String key : new HashSet<>(updateAbKeys)) {
            // The file name is the decimal form of the hash, so a hash of -12345 gives the file
            // "-12345", sign included; keys whose hashes are equal share one file.
            String prefKey = String.valueOf(NullSafeOps.safeStringHashCode(key));
            File file = new File(pureAbDir, prefKey);
            // Any key not reported true, an unknown key included, is treated as false, which
            // removes its file.
            boolean getValue = AbTest.isTrue(key, false);
            if (getValue) {
                Logger.i(TAG, "key is %s, with value true", key);
                if (!NullSafeOps.safeFileExists(file)) {
                    try {
                        // createNewFile returns false if the file already exists; an exception is
                        // only logged, which leaves the flag unrecorded until the next refresh.
                        boolean ret = file.createNewFile();
                        Logger.i(TAG, "createNewFile ret: %s, file: %s", ret, file.getAbsolutePath());
                    } catch (Exception e) {
                        Logger.e(TAG, "createNewFile exception ", e);
                    }
                }
            } else {
                Logger.i(TAG, "key is %s, with value false", key);
                if (NullSafeOps.safeFileExists(file)) {
                    Storage.deleteFile(file, "com.valdanor.pinduoduo.arch.config.util.PureAbRefreshTask");
                    // Success is judged by the file being gone afterwards, because the result of
                    // deleteFile is not used.
                    boolean ret = !file.exists();
                    Logger.i(TAG, "delete ret: %s, file: %s", ret, file.getAbsolutePath());
                }
            }
        }

        // The second pass takes the keys PureAbTest knows; both passes name files by the key's
        // string hash, the name PureAbTest.hasKey reads.
        Set<String> newKeySet = collectPureAbKeys();
        for (String key : new HashSet<>(newKeySet)) {
            int newPrefKey = NullSafeOps.safeStringHashCode(key);
            File file = new File(pureAbDir, String.valueOf(newPrefKey));
            boolean getValue = AbTest.isTrue(key, false);
            if (getValue) {
                Logger.i(TAG, "key is %s, with value true", key);
                if (!NullSafeOps.safeFileExists(file)) {
                    try {
                        boolean ret = file.createNewFile();
                        Logger.i(TAG, "createNewFile ret: %s, file: %s", ret, file.getAbsolutePath());
                    } catch (Exception e) {
                        Logger.e(TAG, "createNewFile exception ", e);
                    }
                }
            } else {
                Logger.i(TAG, "key is %s, with value false", key);
                if (NullSafeOps.safeFileExists(file)) {
                    Storage.deleteFile(file, "com.valdanor.pinduoduo.arch.config.util.PureAbRefreshTask");
                    boolean ret = !file.exists();
                    Logger.i(TAG, "delete ret: %s, file: %s", ret, file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Starts from PureAbTest's key set and adds the configured keys, which arrive as a JSON array
     * such as ["k1","k2"]; empty config or JSON that does not parse leaves only the base keys.
     */
    private static Set<String> collectAbKeys() {
        Set<String> updateAbKeys = PureAbTest.createKeySet();
        String keysStr = RemoteConfig.getInstance().getStringOrDefault("config.pure_ab_keys", "");
        if (TextUtils.isEmpty(keysStr)) {
            return updateAbKeys;
        }
        Type type = new TypeToken<Set<String>>() {
        }.getType();
        // 配置了key 合并起来一起更新
        Set<String> set = GsonUtil2.fromJsonType(keysStr, type);
        if (set != null && !set.isEmpty()) {
            updateAbKeys.addAll(set);
            Logger.i(TAG, "add config keys size: %s, %s", set.size(), set);
        }
        return updateAbKeys;
    }

    /**
     * Reads the same base set and the same config key as collectAbKeys and differs only in its log
     * message, so the second pass in refreshData walks the same keys.
     */
    private static Set<String> collectPureAbKeys() {
        Set<String> updateAbKeys = PureAbTest.createKeySet();
        String keysStr = RemoteConfig.getInstance().getStringOrDefault("config.pure_ab_keys", "");
        if (TextUtils.isEmpty(keysStr)) {
            return updateAbKeys;
        }

        Type type = new TypeToken<Set<String>>() {
        }.getType();
        // 配置了key 合并起来一起更新
        Set<String> set = GsonUtil2.fromJsonType(keysStr, type);
        if (set != null && !set.isEmpty()) {
            updateAbKeys.addAll(set);
            Logger.i(TAG, "add pure ab config keys size: %s, %s", set.size(), set);
        }
        return updateAbKeys;
    }
}
