/*
 * Describes one request to fetch a component: the requesting business type, whether to download
 * immediately, a start time, whether background download is allowed, and a priority. More business
 * types can be collected in bizTypes. Priority and the background flag can be changed after
 * construction, while the other constructor values stay fixed.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class FetchCompInfo implements Serializable {
    private String bizType;
    private boolean downloadImmediately;
    private long startTime;
    /**
     * Starts empty; the constructor does not add bizType here, so a caller who wants it included
     * must also call addBizType.
     */
    private Set<String> bizTypes = new HashSet<>();
    private boolean allowBackgroundDownload;
    private int downloadPriority;

    public FetchCompInfo(String bizType, boolean downloadImmediately,
                         long startTime, boolean allowBackgroundDownload,
                         int downloadPriority) {
        this.bizType = bizType;
        this.downloadImmediately = downloadImmediately;
        this.startTime = startTime;
        this.allowBackgroundDownload = allowBackgroundDownload;
        this.downloadPriority = downloadPriority;
    }

    public String getBizType() {
        return bizType;
    }

    public boolean isDownloadImmediately() {
        return downloadImmediately;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setDownloadPriority(int downloadPriority) {
        this.downloadPriority = downloadPriority;
    }

    /**
     * Returns the live set, so callers adding to it change this object; duplicates collapse
     * because it is a HashSet.
     */
    public Set<String> getBizTypes() {
        return bizTypes;
    }

    public void addBizType(String bizType) {
        bizTypes.add(bizType);
    }

    public boolean isAllowBackgroundDownload() {
        return allowBackgroundDownload;
    }

    public void setAllowBackgroundDownload(boolean allowBackgroundDownload) {
        this.allowBackgroundDownload = allowBackgroundDownload;
    }

    public int getDownloadPriority() {
        return downloadPriority;
    }

    @Override
    public String toString() {
        return "FetchCompInfo{" +
                "mDownloadImmediately=" + downloadImmediately +
                ", mDownloadPriority=" + downloadPriority +
                ", mStartTime=" + startTime +
                ", mBizTypes=" + bizTypes +
                ", mBizType='" + bizType + '\'' +
                ", mAllowBackgroundDownload=" + allowBackgroundDownload +
                '}';
    }
}
