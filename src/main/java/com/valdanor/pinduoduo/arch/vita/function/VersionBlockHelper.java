/*
 * Keeps a blocked version for each component key in one persistent store, and a second store for
 * "fake" components, all behind a flow-control switch. blockComponent writes key to version,
 * isBlock matches an asked version against the stored one, and unblockComponent removes the key.
 * The fake variants first run the regular block or unblock, then mirror the change in the second
 * store only when ABUtils.isCompSoOptimize is on. getAllFakeComp and getFakeCompVersion read that
 * second store. One shared instance creates each store lazily, once.
 */
package com.valdanor.pinduoduo.arch.vita.function;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VersionBlockHelper {
    private static final String TAG = "Vita.VersionBlockHelper";

    /**
     * Created eagerly, so every caller shares the same two lazily built stores.
     */
    private final static VersionBlockHelper sInstance = new VersionBlockHelper();

    public static VersionBlockHelper get() {
        return sInstance;
    }

    private static final String AB = "ab_vita_version_block_5590";
    private static final String MMKV_PREFIX = "vita_version_block_info";
    private static final String MMKV_FAKE_PREFIX = "vita_version_block_fake_info";

    private ExtendedPreferences mMMKV;
    private ExtendedPreferences mFakeCompMMKV;

    /**
     * Double-checked creation. It locks on the class object, the same lock getFakeCompMMKV uses.
     */
    private ExtendedPreferences getMMKV() {
        if (mMMKV != null) {
            return mMMKV;
        }
        synchronized (VersionBlockHelper.class) {
            if (mMMKV == null) {
                mMMKV = VitaContext.getDelegate().createFetcher(MMKV_PREFIX,
                        true, null);
                Logger.info(TAG, "on init mmkv: %s， isTitan: %s", MMKV_PREFIX, ProcessUtils.isTitanProcess());
            }
        }
        return mMMKV;
    }

    private ExtendedPreferences getFakeCompMMKV() {
        if (mFakeCompMMKV != null) {
            return mFakeCompMMKV;
        }
        synchronized (VersionBlockHelper.class) {
            if (mFakeCompMMKV == null) {
                mFakeCompMMKV = VitaContext.getDelegate().createFetcher(MMKV_FAKE_PREFIX,
                        true, null);
                Logger.info(TAG, "on init mmkv: %s, isTitan: %s", MMKV_FAKE_PREFIX, ProcessUtils.isTitanProcess());
            }
        }
        return mFakeCompMMKV;
    }

    /**
     * Closed whenever no config center is available, so every write and check then returns false.
     */
    private boolean isFunctionOpen() {
        IConfigCenter configCenter = VitaContext.getConfigCenter();
        return configCenter != null && configCenter.isFlowControl(AB, true);
    }

    /**
     * Returns false when the switch is closed or either argument is empty; otherwise it returns
     * the commit result. Blocking the same key again overwrites its version: after block("a","1")
     * and block("a","2"), only "2" is blocked.
     */
    public boolean blockComponent(String compKey, String compVersion) {
        if (!isFunctionOpen()) {
            Logger.debug(TAG, "version block function is closed");
            return false;
        }
        Logger.info(TAG, "block component: key is %s and version = %s", compKey, compVersion);
        if (TextUtils.isEmpty(compKey) || TextUtils.isEmpty(compVersion)) {
            return false;
        }
        return getMMKV().putString(compKey, compVersion).commit();
    }

    public boolean unblockComponent(String compKey) {
        if (!isFunctionOpen()) {
            Logger.debug(TAG, "version block function is closed");
            return false;
        }
        Logger.info(TAG, "unblock component: key is %s", compKey);
        if (TextUtils.isEmpty(compKey)) {
            return false;
        }
        return getMMKV().remove(compKey).commit();
    }

    // 假 so 加载优化
    public boolean blockFakeComponent(String compKey, String compVersion) {
        // The fake store is touched only after the regular block succeeds, so a closed switch
        // leaves both stores unchanged.
        if (!blockComponent(compKey, compVersion)) {
            return false;
        }
        if (!ABUtils.isCompSoOptimize()) {
            Logger.info(TAG, "so request optimize close");
            // With the optimization off, success means the regular block alone was written.
            return true;
        }
        Logger.info(TAG, "block fake component: key is %s and version = %s", compKey, compVersion);
        if (TextUtils.isEmpty(compKey) || TextUtils.isEmpty(compVersion)) {
            return false;
        }
        return getFakeCompMMKV().putString(compKey, compVersion).commit();
    }

    public boolean unblockFakeComponent(String compKey) {
        // Same order as blocking: the regular entry is removed first, and a failure there stops
        // before the fake store.
        if (!unblockComponent(compKey)) {
            return false;
        }
        if (!ABUtils.isCompSoOptimize()) {
            Logger.info(TAG, "so request optimize close");
            return true;
        }
        Logger.info(TAG, "unblock fake component: key is %s", compKey);
        if (TextUtils.isEmpty(compKey)) {
            return false;
        }
        return getFakeCompMMKV().remove(compKey).commit();
    }

    /**
     * Always returns a new list, which is empty when the store reports no keys.
     */
    public List<String> getAllFakeComp() {
        List<String> keys = new ArrayList<>();
        String[] arr = getFakeCompMMKV().getAllKeys();
        if (arr != null) {
            keys.addAll(Arrays.asList(arr));
        }
        return keys;
    }

    /**
     * Reads the fake store directly, without checking the switch. Returns null for an empty name
     * or an absent entry.
     */
    public String getFakeCompVersion(String uniqName) {
        if (TextUtils.isEmpty(uniqName)) {
            return null;
        }
        return getFakeCompMMKV().getString(uniqName, null);
    }
    // end

    public boolean isBlock(String key, String version) {
        Logger.debug(TAG, "check component block status: key is %s", key);
        if (!isFunctionOpen()) {
            Logger.debug(TAG, "version block function is closed");
            return false;
        }
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(version)) {
            return false;
        }
        // Matching is exact string equality, so blocking "1.2" does not block "1.2.0". Since
        // version is non-empty here, a null stored value can never match it.
        String blockVersion = getMMKV().getRawString(key);
        boolean blocked = TextUtils.equals(version, blockVersion);
        Logger.info(TAG, "check component block status: key=%s  result=%b", key, blocked);
        return blocked;
    }
}
