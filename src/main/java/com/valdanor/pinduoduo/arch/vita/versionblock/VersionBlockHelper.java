/*
 * Process-wide singleton that records a blocked version per unique component key in two lazily
 * created stores, a main store and a "fake" store. The main store is written and checked only
 * while the config switch is on. The switch defaults to true but counts as off when no config
 * provider exists. The fake store is written alongside the main one only when
 * ABUtils.isCompSoOptimize() is true. Listing and version lookups read only the fake store, while
 * isComponentBlocked reads the main one. Writes commit synchronously, and the commit result
 * becomes the return value.
 */
package com.valdanor.pinduoduo.arch.vita.versionblock;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtil;

import java.util.Arrays;
import java.util.List;

public class VersionBlockHelper {
    private static final String TAG = "Vita.VersionBlockHelper";
    private static final String VERSION_BLOCK_SP_FILE = "vita_version_block_info";
    private static final String VERSION_BLOCK_SP_FILE_FAKE = "vita_version_block_fake_info";
    private static final String VERSION_BLOCK_AB_KEY_FAKE = "ab_vita_version_block_5590";
    private ExtendedPreferences blockStore;
    private ExtendedPreferences fakeBlockStore;

    private static final VersionBlockHelper instance = new VersionBlockHelper();

    public static VersionBlockHelper getInstance() {
        return instance;
    }

    /**
     * The fast path returns the cached store. Otherwise the store is created under the class lock,
     * with a recheck so that concurrent first callers create it once. Both stores share this lock.
     */
    private ExtendedPreferences getBlockStore() {
        if (blockStore != null) {
            return blockStore;
        }
        synchronized (VersionBlockHelper.class) {
            if (blockStore == null) {
                blockStore = VitaContext.getDelegate().createFetcher(VERSION_BLOCK_SP_FILE, true, null);
                Logger.i(TAG, "on init mmkv: %s， isTitan: %s", VERSION_BLOCK_SP_FILE, ProcessUtil.isTitanProcess());
            }
        }
        return blockStore;
    }

    private ExtendedPreferences getFakeBlockStore() {
        if (fakeBlockStore != null) {
            return fakeBlockStore;
        }
        synchronized (VersionBlockHelper.class) {
            if (fakeBlockStore == null) {
                fakeBlockStore = VitaContext.getDelegate().createFetcher(VERSION_BLOCK_SP_FILE_FAKE, true, null);
                Logger.i(TAG, "on init mmkv: %s, isTitan: %s", VERSION_BLOCK_SP_FILE_FAKE, ProcessUtil.isTitanProcess());
            }
        }
        return fakeBlockStore;
    }

    /**
     * No config center means the feature is off. With a center present, an unset flag defaults to
     * true.
     */
    private boolean isFeatureEnabled() {
        ConfigProvider configCenter = VitaContext.getConfigCenter();
        return configCenter != null && configCenter.getBoolean(VERSION_BLOCK_AB_KEY_FAKE, true);
    }

    /**
     * Returns false when the feature is off or either argument is empty; otherwise returns the
     * commit result. A second call for the same key overwrites the stored version, so each key
     * keeps one blocked version.
     */
    public boolean blockComponent(String uniqueKey, String version) {
        if (!isFeatureEnabled()) {
            Logger.d(TAG, "version block function is closed");
            return false;
        }
        Logger.i(TAG, "block component: key is %s and version = %s", uniqueKey, version);
        return !TextUtils.isEmpty(uniqueKey) && !TextUtils.isEmpty(version) &&
            getBlockStore().putString(uniqueKey, version).commit();
    }

    /**
     * Returns false when the feature is off or the key is empty; otherwise the result of the
     * synchronous removal commit.
     */
    public boolean unblockComponent(String uniqueKey) {
        if (!isFeatureEnabled()) {
            Logger.d(TAG, "version block function is closed");
            return false;
        }
        Logger.i(TAG, "unblock component: key is %s", uniqueKey);
        if (TextUtils.isEmpty(uniqueKey)) {
            return false;
        }
        return getBlockStore().remove(uniqueKey).commit();
    }

    /**
     * 组件请求优化+版本限制
     */
    public boolean blockFakeComponent(String uniqueKey, String version) {
        // Writes the main store first and returns false if that fails. With the optimize switch
        // off, it returns true with only the main entry written. Otherwise the result depends on
        // also writing the same key and version to the fake store. A failure there leaves the main
        // entry in place.
        boolean setRet = blockComponent(uniqueKey, version);
        if (!setRet) {
            return false;
        }
        if (!ABUtils.isCompSoOptimize()) {
            Logger.i(TAG, "so request optimize close");
            return true;
        }

        Logger.i(TAG, "block fake component: key is %s and version = %s", uniqueKey, version);
        return !TextUtils.isEmpty(uniqueKey) && !TextUtils.isEmpty(version) &&
            getFakeBlockStore().putString(uniqueKey, version).commit();
    }

    public boolean unblockFakeComponent(String uniqueKey) {
        // If the main removal fails, including when the feature is off or the key is empty, this
        // returns false and the fake store is left unchanged. With the optimize switch off, only
        // the main entry is removed.
        boolean setRet = unblockComponent(uniqueKey);
        if (!setRet) {
            return false;
        }
        if (!ABUtils.isCompSoOptimize()) {
            Logger.i(TAG, "so request optimize close");
            return true;
        }

        Logger.i(TAG, "unblock fake component: key is %s", uniqueKey);
        if (TextUtils.isEmpty(uniqueKey)) {
            return false;
        }
        return getFakeBlockStore().remove(uniqueKey).commit();
    }

    /**
     * Lists keys from the fake store only, so entries blocked while the optimize switch was off do
     * not appear. Returns an empty list when the store reports null.
     */
    public List<String> listBlockedComponents() {
        List<String> list = new java.util.ArrayList<>();
        String[] allKeys = getFakeBlockStore().getAllKeys();
        if (allKeys != null) {
            list.addAll(Arrays.asList(allKeys));
        }
        return list;
    }

    /**
     * Reads the fake store, not the store isComponentBlocked checks, and ignores the feature
     * switch. Returns null for an empty or unknown key.
     */
    public String getBlockedVersion(String uniqueKey) {
        if (TextUtils.isEmpty(uniqueKey)) {
            return null;
        }
        return getFakeBlockStore().getString(uniqueKey, null);
    }

    /**
     * Compares the requested version with the main store's raw string for the key, and reports
     * blocked only on an exact match. A stored "1.2.0" blocks "1.2.0" but not "1.2.1". Returns
     * false when the feature is off or either input is empty.
     */
    public boolean isComponentBlocked(String uniqueKey, String version) {
        Logger.d(TAG, "check component block status: key is %s", uniqueKey);
        if (!isFeatureEnabled()) {
            Logger.d(TAG, "version block function is closed");
            return false;
        }
        if (TextUtils.isEmpty(uniqueKey) || TextUtils.isEmpty(version)) {
            return false;
        }
        String blockedList = getBlockStore().getRawString(uniqueKey);
        Logger.i(TAG, "check component block status: key=%s  result=%b", uniqueKey,
            TextUtils.equals(version, blockedList));
        return TextUtils.equals(version, blockedList);
    }
}
