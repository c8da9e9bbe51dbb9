/*
 * Lazily created singleton that reads and writes upgrade bookkeeping values in one key-value
 * store: patch version, report timestamp, transaction id, download id and patch record. Missing
 * long keys read as 0 and missing string keys as null.
 */
package com.valdanor.pinduoduo.upgrade;

import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;

public class PatchConfig {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PatchConfig instance;
    private final StoreFactory.Store config = StoreManager.getInstance().getStore("pdd_volantis_upgrade_conf", true);

    public static PatchConfig getInstance() {
        // The unlocked first check skips the lock once the instance exists; the second check
        // inside the lock stops two racing threads from each building one.
        if (instance == null) {
            synchronized (PatchConfig.class) {
                if (instance == null) {
                    instance = new PatchConfig();
                }
            }
        }
        return instance;
    }

    public long getPatchVersion() {
        return config.getLong("patch_version", 0);
    }

    public long getReportPatchVersionTimestamp() {
        return config.getLong("report_patch_version_timestamp", 0);
    }

    public void setReportPatchVersionTimestamp(long timestamp) {
        config.putLong("report_patch_version_timestamp", timestamp);
    }

    public long getTransactionId() {
        return config.getLong("transaction_id", 0);
    }

    public void setTransactionId(long transactionId) {
        config.putLong("transaction_id", transactionId);
    }

    public String getPatchDownloadId() {
        return config.getString("patch_download_id", null);
    }

    public void setPatchDownloadId(String downloadId) {
        config.putString("patch_download_id", downloadId);
    }

    public String getPatchRecord() {
        return config.getString("patch_record", null);
    }

    public void setPatchRecord(String record) {
        config.putString("patch_record", record);
    }
}
