/*
 * Holds the parameters of one log upload request. It is filled either from JSON or by
 * XlogUtil.generateUploadInfo. Apart from getUuid it is plain fields and accessors.
 */
package com.valdanor.station.appinit.xlog;

import android.text.TextUtils;

import java.util.UUID;

public class XlogUploadInfo {
    private String date;
    /**
     * logLevel and log_level are separate fields with separate accessors, so setting one leaves
     * the other unchanged.
     */
    private String logLevel;
    private String log_level;
    private String pddid;
    /**
     * Zero counts as unset, and fillDefaults copies only a non-zero value.
     */
    private long timestamp;
    private String userId;
    private String uuid;

    public String getDate() {
        return this.date;
    }

    public String getLogLevel() {
        return this.logLevel;
    }

    public String getLog_level() {
        return this.log_level;
    }

    public String getPddid() {
        return this.pddid;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * When uuid is null or empty, each call makes a new random UUID without storing it, so two
     * calls on the same object can return different ids.
     */
    public String getUuid() {
        if (!TextUtils.isEmpty(this.uuid)) {
            return this.uuid;
        }
        return UUID.randomUUID().toString();
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public void setLog_level(String log_level) {
        this.log_level = log_level;
    }

    public void setPddid(String pddid) {
        this.pddid = pddid;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
