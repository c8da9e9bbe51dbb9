/*
 * Records one config upgrade attempt: start and step timings, local and new cv values, diff use,
 * full md5, transaction id, downgrade details and download url. The constructor sets the new cv,
 * perceive type and start time; the two set overloads fill the rest as the upgrade proceeds.
 * toString gives a short log line, and toMap gives the string map used for reporting.
 */
package com.valdanor.pinduoduo.arch.config.mango.bean;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UpgradeEntity implements Serializable {

    /**
     * Stored here only; nothing in this class sets or reads the step timings.
     */
    public long startTime;
    public long updateStartTime;
    public long diffTime;
    public long downloadTime;
    public long decompressTime;
    public long verifySignTime;
    public long decryptTime;
    public long downgradePreTime;


    public String localCv;
    public String newCv;
    public String newCvv;
    public boolean usingDiff;
    public String fullMd5;
    public String perceiveType;

    public String transactionId;
    public boolean isDegrade;
    public String downgradeType;
    public String downloadUrl;
    public boolean isMutilProcessSupport;

    public UpgradeEntity(String newCv, String perceiveType, long updateStartTime) {
        this.newCv = newCv;
        this.perceiveType = perceiveType;
        this.updateStartTime = updateStartTime;
    }

    public void set(String md5, String cvv) {
        this.fullMd5 = md5;
        this.newCvv = cvv;
    }

    /**
     * Overwrites the newCv given to the constructor.
     */
    public void set(String localCv, String newCv, boolean isDiff, String tid, boolean isDegrade, String fileUrl) {
        this.localCv = localCv;
        this.newCv = newCv;
        this.usingDiff = isDiff;
        this.transactionId = tid;
        this.isDegrade = isDegrade;
        this.downloadUrl = fileUrl;
    }

    @Override
    public String toString() {
        return "UpgradeEntity{" +
                "localCv='" + localCv +
                "'newCv='" + newCv +
                "'usingDiff=" + usingDiff +
                "fullMd5='" + fullMd5 +
                "'newCvv='" + newCvv +
                "'downloadUrl='" + downloadUrl +
                "'}";
    }


    /**
     * Leaves out the timings, perceive type, transaction id and downgrade fields; booleans become
     * "true" or "false".
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>(5);
        SafeCalls.put((Map)map, "localCv", (Object) localCv);
        SafeCalls.put((Map)map, "newCv", (Object) newCv);
        SafeCalls.put((Map)map, "usingDiff", (Object) String.valueOf(usingDiff));
        SafeCalls.put((Map)map, "fullMd5", (Object) fullMd5);
        SafeCalls.put((Map)map, "newCvv", (Object) newCvv);
        SafeCalls.put((Map)map, "isMutilProcessSupport", (Object) (isMutilProcessSupport + ""));
        // downloadUrl is added only when non-empty, so a record without a url produces a map with
        // no such key.
        if (!TextUtils.isEmpty(downloadUrl)) {
            SafeCalls.put((Map)map, "downloadUrl", (Object) downloadUrl);
        }

        return map;
    }
}
