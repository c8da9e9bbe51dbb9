/*
 * Persists the upgrade flow's state in one named key-value store through a lazily created
 * singleton. Each accessor maps to a fixed key. Reads fall back to null for strings and 0 for
 * numbers when a key is absent, so callers cannot tell a stored 0 from "never set". Clear methods
 * remove a key so later reads return that default again.
 */
package com.valdanor.app_upgrade;

import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;

public class UpgradePrefs {
    private static volatile UpgradePrefs instance;
    /**
     * The store is opened when the singleton is first built; getInstance is volatile-backed,
     * like UpgradeNotifier.
     */
    private StoreFactory.Store store = StoreManager.getInstance().getStore("pdd_volantis_upgrade_conf", true);
    /**
     * The key strings are the persisted identifiers. Changing one makes values already saved under
     * the old key unreachable.
     */
    private static final String KEY_APP_DOWNLOAD_ID = "app_download_id";
    private static final String KEY_LAST_ALERT_TIME = "app_upgrade_last_alert_time";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_INSTALLING_APP_VERSION = "installing_app_version";
    private static final String KEY_LAST_REQ_INTERNAL_NO = "last_req_internal_no";
    private static final String KEY_UPGRADE_INTERNAL_NO = "upgrade_internal_no";
    private static final String KEY_UPGRADE_SUB_TYPE = "upgrade_sub_type";
    private static final String KEY_PICTURE_PATH = "app_upgrade_picture_path";

    /**
     * Double-checked locking on the volatile instance, so the store is opened at most once per
     * process.
     */
    public static UpgradePrefs getInstance() {
        if (instance == null) {
            synchronized (UpgradePrefs.class) {
                if (instance == null) instance = new UpgradePrefs();
            }
        }
        return instance;
    }

    /**
     * Null means no download has been started or recorded yet. AppIrisInfoFacade reads and writes
     * this through the manager.
     */
    public String getDownloadId() {
        return store.getString(KEY_APP_DOWNLOAD_ID, null);
    }

    public void setDownloadId(String downloadId) {
        store.putString(KEY_APP_DOWNLOAD_ID, downloadId);
    }

    public long getLastAlertTime() {
        return store.getLong(KEY_LAST_ALERT_TIME, 0);
    }

    public void setLastAlertTime(long time) {
        store.putLong(KEY_LAST_ALERT_TIME, time);
    }

    /**
     * Stored as an int, while the installing version and the internal numbers are stored as longs.
     */
    public int getAppVersion() {
        return store.getInt(KEY_APP_VERSION, 0);
    }

    public void setAppVersion(int version) {
        store.putInt(KEY_APP_VERSION, version);
    }

    public long getInstallingAppVersion() {
        return store.getLong(KEY_INSTALLING_APP_VERSION, 0);
    }

    public void setInstallingAppVersion(long version) {
        store.putLong(KEY_INSTALLING_APP_VERSION, version);
    }

    /**
     * After removal, getInstallingAppVersion returns 0 until a new value is set.
     */
    public void clearInstallingAppVersion() {
        store.remove(KEY_INSTALLING_APP_VERSION);
    }

    public long getLastReqInternalNo() {
        return store.getLong(KEY_LAST_REQ_INTERNAL_NO, 0);
    }

    public void setLastReqInternalNo(long no) {
        store.putLong(KEY_LAST_REQ_INTERNAL_NO, no);
    }

    /**
     * After removal, getLastReqInternalNo returns 0 until a new value is set.
     */
    public void clearLastReqInternalNo() {
        store.remove(KEY_LAST_REQ_INTERNAL_NO);
    }

    public long getUpgradeInternalNo() {
        return store.getLong(KEY_UPGRADE_INTERNAL_NO, 0);
    }

    public void setUpgradeInternalNo(long no) {
        store.putLong(KEY_UPGRADE_INTERNAL_NO, no);
    }

    public String getUpgradeSubType() {
        return store.getString(KEY_UPGRADE_SUB_TYPE, null);
    }

    public void setUpgradeSubType(String type) {
        store.putString(KEY_UPGRADE_SUB_TYPE, type);
    }

    public String getPicturePath() {
        return store.getString(KEY_PICTURE_PATH, null);
    }

    public void setPicturePath(String picturePath) {
        store.putString(KEY_PICTURE_PATH, picturePath);
    }
}
