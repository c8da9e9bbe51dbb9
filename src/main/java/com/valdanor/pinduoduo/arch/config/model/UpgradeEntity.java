/*
 * Holds the data of one upgrade run: source and target cv, diff or full-package choice, md5, cvv,
 * paths, download URL, start clocks and per-phase costs. The constructor records the target cv,
 * the diff info and three start times. setUpgradeInfo and setFullInfo fill the rest in groups, and
 * toMap turns a subset into string pairs.
 */
package com.valdanor.pinduoduo.arch.config.model;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UpgradeEntity implements Serializable {
    public String newCv;
    public String diffInfo;
    public long startRealtime;
    public long startThreadTimeMillis;
    public long startCpuTime;
    public String localCv;
    public boolean usingDiff;
    public String fullMd5;
    public String newCvv;
    public String fullPath;
    public String downgradeType;
    public String patchUrl;
    public boolean fullOnly;
    public String downloadUrl;
    /**
     * Per-phase durations, in milliseconds going by their names. Nothing here sets them, so they
     * stay 0 until callers assign them.
     */
    public long prepareCostMs;
    public long downloadCostMs;
    public long verifyCostMs;
    public long decryptCostMs;
    public long decompressCostMs;
    public long patchCostMs;
    public long downgradeTime;
    /**
     * The host the download really went to, when it differs from downloadUrl's.
     */
    public String extraInfo;
    public boolean mutilProcessSupport;

    /**
     * Only these five fields are set; the rest keep Java defaults (null, false, 0) until the
     * setters run.
     */
    public UpgradeEntity(String newCv, String diffInfo, long startRealtime, long startThreadTimeMillis, long startCpuTime) {
        this.newCv = newCv;
        this.diffInfo = diffInfo;
        this.startRealtime = startRealtime;
        this.startThreadTimeMillis = startThreadTimeMillis;
        this.startCpuTime = startCpuTime;
    }

    @Override
    public String toString() {
        return "UpgradeEntity{" +
                "localCv='" + localCv + '\'' +
                "newCv='" + newCv + '\'' +
                "usingDiff=" + usingDiff +
                "fullMd5='" + fullMd5 + '\'' +
                "newCvv='" + newCvv + '\'' +
                "downloadUrl='" + downloadUrl + '\'' +
                '}';
    }

    public Map<String, String> toMap() {
        // Capacity 5 is only a sizing hint; the map can hold up to seven entries. Booleans become
        // "true" or "false", and downloadUrl is added only when it is non-empty. Whether null
        // fields appear depends on safeMapPut.
        Map<String, String> map = new HashMap<>(5);
        NullSafeOps.safeMapPut(map, "localCv", localCv);
        NullSafeOps.safeMapPut(map, "newCv", newCv);
        NullSafeOps.safeMapPut(map, "usingDiff", String.valueOf(usingDiff));
        NullSafeOps.safeMapPut(map, "fullMd5", fullMd5);
        NullSafeOps.safeMapPut(map, "newCvv", newCvv);
        NullSafeOps.safeMapPut(map, "isMutilProcessSupport", mutilProcessSupport + "");
        if (!TextUtils.isEmpty(downloadUrl)) {
            NullSafeOps.safeMapPut(map, "downloadUrl", downloadUrl);
        }
        return map;
    }


    /**
     * 同时设置全量包的Md5、cvv和路径
     *
     * @param fullMd5  全量Md5
     * @param newCvv   新的cvv
     * @param fullPath 全量包路径
     */
    public void setFullInfo(String fullMd5, String newCvv, String fullPath) {
        // Overwrites all three fields even when an argument is null.
        this.fullMd5 = fullMd5;
        this.newCvv = newCvv;
        this.fullPath = fullPath;
    }

    /**
     * The diffPath argument is stored in patchUrl.
     */
    public void setUpgradeInfo(String localCv, String newCv, boolean usingDiff, String diffPath, boolean fullOnly, String downloadUrl) {
        this.localCv = localCv;
        this.newCv = newCv;
        this.usingDiff = usingDiff;
        this.patchUrl = diffPath;
        this.fullOnly = fullOnly;
        this.downloadUrl = downloadUrl;
    }
}
