/*
 * Mutable record of one config upgrade attempt: source and target versions, whether a diff is
 * used, download URL, checksum and per-stage timing fields. The constructor fills the target
 * version, perceive type and start time. The two set overloads fill the rest as the upgrade
 * proceeds, and toMap exports a subset as string pairs.
 */
package com.valdanor.pinduoduo.arch.config.bean;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UpgradeEntity implements Serializable {
    public String localCv;
    public String newCv;
    public boolean usingDiff;
    public String downloadUrl;
    public String fullMd5;
    public String newCvv;
    public String transactionId;
    public boolean isDegrade;
    public boolean isMutilProcessSupport;
    public String perceiveType;
    public String downgradeType;
    public long startTime;
    public long updateStartTime;
    public long diffTime;
    public long downloadTime;
    public long decryptTime;
    public long verifySignTime;
    public long decompressTime;
    public long downgradePreTime;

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

    public Map<String, String> toMap(){
        // Only the version, diff, md5 and multi-process fields go in; the transaction id, degrade
        // flags and all timings stay out.
        Map<String, String> map = new HashMap<>(5);
        SafeCalls.put(map, "localCv", localCv);
        SafeCalls.put(map, "newCv", newCv);
        SafeCalls.put(map, "usingDiff", String.valueOf(usingDiff));
        SafeCalls.put(map, "fullMd5", fullMd5);
        SafeCalls.put(map, "newCvv", newCvv);
        SafeCalls.put(map, "isMutilProcessSupport", isMutilProcessSupport + "");
        // downloadUrl is added only when non-empty, so a null or empty URL leaves no key.
        if (!TextUtils.isEmpty(downloadUrl)){
            SafeCalls.put(map, "downloadUrl", downloadUrl);
        }
        return map;
    }

    public UpgradeEntity(String newCv, String perceiveType, long updateStartTime) {
        this.newCv = newCv;
        this.perceiveType = perceiveType;
        this.updateStartTime = updateStartTime;
    }

    /**
     * Fills the checksum and target cvv independently of the other overload.
     */
    public void set(String fullMd5, String newCvv) {
        this.fullMd5 = fullMd5;
        this.newCvv = newCvv;
    }

    /**
     * Overwrites the newCv given to the constructor, so the last call decides the target version.
     */
    public void set(String localCv, String newCv, boolean usingDiff, String transactionId, boolean isDegrade, String downloadUrl) {
        this.localCv = localCv;
        this.newCv = newCv;
        this.usingDiff = usingDiff;
        this.transactionId = transactionId;
        this.isDegrade = isDegrade;
        this.downloadUrl = downloadUrl;
    }
}
