/*
 * Persists the patch bookkeeping values in the key-value store named "pdd_volantis_upgrade_conf",
 * with one getter and setter pair per key and remove-based clear methods for some keys. The
 * getters pass 0, false or null as the default, so a key that was never written or was cleared
 * reads as that value. Writing 0 with a setter and removing the key therefore look the same to
 * callers. A lazily created singleton is offered, but the public constructor lets callers make
 * their own instances over the same named store.
 */
package com.valdanor.pinduoduo.volantis.patch;

import com.valdanor.core.kv.StoreFactory.Store;
import com.valdanor.core.kv.StoreManager;

public class PatchInfo {
    private final Store store;
    private static volatile PatchInfo instance;

    public PatchInfo() {
        // The boolean argument is passed straight to StoreManager together with the store name
        // that VersionStore also requests.
        store = StoreManager.getInstance().getStore("pdd_volantis_upgrade_conf", true);
    }

    public static PatchInfo getInstance() {
        // Double-checked locking on the volatile field means at most one instance is built even
        // when the first calls race.
        if (instance == null) {
            synchronized (PatchInfo.class) {
                if (instance == null) {
                    instance = new PatchInfo();
                }
            }
        }
        return instance;
    }

    public long getPatchingVersion() {
        return store.getLong("patching_version", 0);
    }

    public void setPatchingVersion(long value) {
        store.putLong("patching_version", value);
    }

    public void setMarkPatchVersion(long value) {
        store.putLong("mark_patch_version", value);
    }

    public long getMarkPatchVersion() {
        return store.getLong("mark_patch_version", 0);
    }

    public void clearPatchingVersion() {
        store.remove("patching_version");
    }

    public String getPatchFileMd5() {
        return store.getString("patch_file_md5", null);
    }

    public void setPatchFileMd5(String md5) {
        store.putString("patch_file_md5", md5);
    }

    /**
     * Only removes "patch_load_version"; no method here reads or writes that key.
     */
    public void clearPatchLoadVersion() {
        store.remove("patch_load_version");
    }

    public long getPatchVersion() {
        return store.getLong("patch_version", 0);
    }

    public void setPatchVersion(long value) {
        store.putLong("patch_version", value);
    }

    public void clearPatchVersion() {
        store.remove("patch_version");
    }

    public boolean getTinkerLoadResult() {
        return store.getBoolean("boolean_tinker_load_result", false);
    }

    public void setTinkerLoadResult(boolean value) {
        store.putBoolean("boolean_tinker_load_result", value);
    }

    public String getTinkerLoadRetryInfo() {
        return store.getString("tinker_load_retry_info", null);
    }

    public void setTinkerLoadRetryInfo(String info) {
        store.putString("tinker_load_retry_info", info);
    }

    public String getTinkerRetryInfo() {
        return store.getString("tinker_retry_info", null);
    }

    public void setTinkerRetryInfo(String info) {
        store.putString("tinker_retry_info", info);
    }

    public void clearTinkerRetryInfo() {
        store.remove("tinker_retry_info");
    }
}
