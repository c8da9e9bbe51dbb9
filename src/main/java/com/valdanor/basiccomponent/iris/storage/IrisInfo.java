/*
 * Holds one download task's settings and progress, built once through Builder and then mostly read
 * through getters. Builder collects the values and supplies defaults (irisPriority 2,
 * minCallbackInterval 1000), and build hands the builder to the private constructor, which copies
 * each value and the header entries. The setters for innerId, status, fileName and cacheFilename,
 * and updateProgress, also write the new value to IrisInfoStore under this task's irisId, so
 * memory and the stored row stay in step. The other setters change memory only. toCallerInfo turns
 * the record into the CallerInfo form handed to callers.
 */
package com.valdanor.basiccomponent.iris.storage;

import android.text.TextUtils;

import com.valdanor.basiccomponent.irisinterface.downloader.CallerInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IrisInfo {

    /**
     * Fixed at construction; every write-through call to IrisInfoStore uses it as the row key, and
     * toCallerInfo passes it as the CallerInfo id.
     */
    private final String irisId;
    private int innerId;
    private int speedLimit;
    private int status;
    private int priority;
    private String url;
    private String filepath;
    private String fileName;
    private String cacheFilename;
    /**
     * allow null
     */
    private String verifyMd5;
    /**
     * allow null
     */
    private String appData;
    private long currentBytes;
    private long totalBytes;
    private long lastModification;
    private long timeout;
    private int minCallbackInterval;
    private boolean isWifiRequired;
    private boolean isWeakReference;
    private boolean isAutoCallbackToUIThread;
    /**
     * Own map, filled by copying the builder's entries; getHeaders hands out this same map, so
     * changes made through it appear in later IrisInfoStore.toContentValues output.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * IrisInfoStore.toContentValues never writes this field (its priority column stores
     * getPriority), so a task rebuilt from the database always has the builder default of 2.
     */
    private int irisPriority;
    private String business;
    private boolean isFileControlByIris;
    private boolean isSendBroadcast;
    private int maxConnectionCount;
    private int connectionType;
    /**
     * allow null
     */
    private String verifyKey;
    /**
     * 以下状态只保存在内存中，不写入数据库
     */
    private boolean autoResume = false;
    private boolean manualCallback = false;
    private boolean topOfQueue;
    private boolean ignorePauseAll;


    /**
     * Copies the builder field by field. The headers are copied entry by entry, so later
     * setHeaders calls on the same builder do not reach an IrisInfo already built. autoResume,
     * manualCallback, topOfQueue and ignorePauseAll are not taken from the builder and start
     * false.
     */
    private IrisInfo(Builder builder) {
        this.irisId = builder.irisId;
        this.innerId = builder.innerId;
        this.speedLimit = builder.speedLimit;
        this.status = builder.status;
        this.priority = builder.priority;
        this.url = builder.url;
        this.filepath = builder.filepath;
        this.fileName = builder.fileName;
        this.cacheFilename = builder.cacheFilename;
        this.verifyMd5 = builder.verifyMd5;
        this.appData = builder.appData;
        this.currentBytes = builder.currentBytes;
        this.totalBytes = builder.totalBytes;
        this.lastModification = builder.lastModification;
        this.timeout = builder.timeout;
        this.isWifiRequired = builder.wifiRequired;
        this.isWeakReference = builder.weakReference;
        this.isAutoCallbackToUIThread = builder.callbackUi;
        this.headers.putAll(builder.headers);
        this.irisPriority = builder.irisPriority;
        this.business = builder.business;
        this.isFileControlByIris = builder.fileControlByIris;
        this.isSendBroadcast = builder.sendBroadcast;
        this.maxConnectionCount = builder.maxConnectionCount;
        this.connectionType = builder.connectionType;
        this.verifyKey = builder.verifyKey;
        this.minCallbackInterval = builder.minCallbackInterval;
    }

    /**
     * Returns the live map rather than a copy, so a caller that edits it changes what this task
     * serialises next.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getIrisPriority() {
        return irisPriority;
    }

    /**
     * Changes memory only; the value is lost once the task is rebuilt from the database.
     */
    public void setIrisPriority(int priority) {
        this.irisPriority = priority;
    }

    public String getBusiness() {
        return business;
    }

    /**
     * 更新进度，并以当前时间作为最后修改时间写入数据库
     * @param current current progress
     * @param total   total progress
     */
    public void updateProgress(long current, long total) {
        // One timestamp is taken and used both for the in-memory lastModification and for the
        // stored row, so IrisInfoStore.getExpiredInfos compares against the same value this object
        // holds.
        long update = System.currentTimeMillis();
        this.currentBytes = current;
        this.totalBytes = total;
        this.lastModification = update;
        IrisInfoStore.getInstance().updateProgress(irisId, current, total, update);
    }

    public int getMaxConnectionCount() {
        return maxConnectionCount;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public String getVerifyKey() {
        return verifyKey;
    }

    public boolean isTopOfQueue() {
        return topOfQueue;
    }

    public void setTopOfQueue(boolean topOfQueue) {
        this.topOfQueue = topOfQueue;
    }

    public boolean isIgnorePauseAll() {
        return ignorePauseAll;
    }

    public void setIgnorePauseAll(boolean ignorePauseAll) {
        this.ignorePauseAll = ignorePauseAll;
    }

    public int getMinCallbackInterval() {
        return minCallbackInterval;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isManualCallback() {
        return manualCallback;
    }

    public void setManualCallback(boolean manualCallback) {
        this.manualCallback = manualCallback;
    }

    public CallerInfo toCallerInfo() {
        // Builds the full path by joining filepath and fileName with the platform separator, e.g.
        // /sdcard/dl and a.apk give /sdcard/dl/a.apk; business is passed on as the tag.
        return new CallerInfo.CallerInfoBuilder()
                .setId(irisId)
                .setUrl(url)
                .setStatus(status)
                .setFileName(fileName)
                .setFilePath(filepath + File.separator + fileName)
                .setCurrentBytes(currentBytes)
                .setTotalBytes(totalBytes)
                .setTag(business)
                .setAppData(appData)
                .setLastModification(lastModification)
                .build();
    }

    public String getIrisId() {
        return irisId;
    }

    public int getInnerId() {
        return innerId;
    }


    /**
     * Writes through to the inner_id column keyed by irisId; the literal column names used by
     * these setters must match those in IrisInfoStore and the IrisSQLiteHelper schema.
     */
    public void setInnerId(int innerId) {
        this.innerId = innerId;
        IrisInfoStore.getInstance().updateInteger(getIrisId(), "inner_id", innerId);
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Updates memory first, then the status column; when the store has no database only the
     * in-memory value changes and the store logs the failure.
     */
    public void setStatus(int status) {
        this.status = status;
        IrisInfoStore.getInstance().updateInteger(getIrisId(), "status", status);
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Memory only: unlike setStatus this does not call IrisInfoStore, so the stored priority
     * column keeps the value written at insertion.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getUrl() {
        return url;
    }

    public String getFilepath() {
        return filepath;
    }

    /**
     * TextUtils.isEmpty covers both null and empty, so either returns null. Otherwise the path is
     * joined the same way toCallerInfo does it. The File is only a path and need not exist.
     */
    public File getFile() {
        if(TextUtils.isEmpty(fileName)) {
            return null;
        }
        return new File(filepath + File.separator + fileName);
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Persisted to the filename column, and getFile and toCallerInfo use the new name right away.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        IrisInfoStore.getInstance().updateString(irisId, "filename", fileName);
    }

    public String getCacheFilename() {
        return cacheFilename;
    }

    /**
     * Persisted to cache_filename so the value survives a reload through
     * IrisInfoStore.getIrisInfo.
     */
    public void setCacheFilename(String cacheFilename) {
        this.cacheFilename = cacheFilename;
        IrisInfoStore.getInstance().updateString(irisId, "cache_filename", cacheFilename);
    }

    public String getVerifyMd5() {
        return verifyMd5;
    }

    public String getAppData() {
        return appData;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getLastModification() {
        return lastModification;
    }

    @Override
    public String toString() {
        return "IrisInfo{" +
                "irisId='" + irisId + '\'' +
                ", innerId=" + innerId +
                ", speedLimit=" + speedLimit +
                ", status=" + status +
                ", priority=" + priority +
                ", url='" + url + '\'' +
                ", filepath='" + filepath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", cacheFilename='" + cacheFilename + '\'' +
                ", verifyMD5='" + verifyMd5 + '\'' +
                ", appData='" + appData + '\'' +
                ", currentBytes=" + currentBytes +
                ", totalBytes=" + totalBytes +
                ", lastModification=" + lastModification +
                ", timeout=" + timeout +
                ", minCallbackInterval=" + minCallbackInterval +
                ", isWifiRequired=" + isWifiRequired +
                ", isWeakReference=" + isWeakReference +
                ", isAutoCallbackToUIThread=" + isAutoCallbackToUIThread +
                ", headers=" + headers +
                ", irisPriority=" + irisPriority +
                ", business='" + business + '\'' +
                ", isFileControlByIris=" + isFileControlByIris +
                ", isSendBroadcast=" + isSendBroadcast +
                ", maxConnectionCount=" + maxConnectionCount +
                ", connectionType=" + connectionType +
                ", verifyKey='" + verifyKey + '\'' +
                ", topOfQueue=" + topOfQueue +
                ", ignorePauseAll=" + ignorePauseAll +
                '}';
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isWifiRequired() {
        return isWifiRequired;
    }

    public boolean isWeakReference() {
        return isWeakReference;
    }

    public boolean isAutoCallbackToUIThread() {
        return isAutoCallbackToUIThread;
    }

    public boolean isFileControlByIris() {
        return isFileControlByIris;
    }

    public boolean isSendBroadcast() {
        return isSendBroadcast;
    }

    /**
     * Mutable collector for IrisInfo whose setters return the builder for chaining. build may be
     * called more than once, and each call yields an independent IrisInfo with its own copy of the
     * headers.
     */
    public static final class Builder {
        private String irisId;
        private int innerId;
        private int speedLimit;
        private int status;
        private int priority;
        private String url;
        private String filepath;
        private String fileName;
        private String cacheFilename;
        /**
         * allow null
         */
        private String verifyMd5;
        /**
         * allow null
         */
        private String verifyKey;
        /**
         * allow null
         */
        private String appData;
        private long currentBytes;
        private long totalBytes;
        private long lastModification;
        private long timeout;
        private boolean wifiRequired;
        private boolean weakReference;
        private boolean callbackUi;
        /**
         * Accumulates entries across setHeaders calls instead of replacing them; a repeated key
         * keeps the later value.
         */
        private final Map<String, String> headers = new HashMap<>();
        private int irisPriority = 2;
        private String business;
        private boolean fileControlByIris;
        private boolean sendBroadcast;
        private int maxConnectionCount;
        private int connectionType;
        /**
         * Applies whenever setMinCallbackInterval is not called, which includes every task rebuilt
         * by IrisInfoStore.fromCursor, since that field is not stored.
         */
        private int minCallbackInterval = 1000;

        public Builder setMinCallbackInterval(int minCallbackInterval) {
            this.minCallbackInterval = minCallbackInterval;
            return this;
        }

        public IrisInfo build() {
            return new IrisInfo(this);
        }

        /**
         * irisId is final in IrisInfo, so this is the only place it can be given.
         */
        public Builder setIrisId(String irisId) {
            this.irisId = irisId;
            return this;
        }

        public Builder setInnerId(int innerId) {
            this.innerId = innerId;
            return this;
        }

        public Builder setSpeedLimit(int speedLimit) {
            this.speedLimit = speedLimit;
            return this;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setMaxConnectionCount(int maxConnectionCount) {
            this.maxConnectionCount = maxConnectionCount;
            return this;
        }
        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setFilepath(String filepath) {
            this.filepath = filepath;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setCacheFilename(String cacheFilename) {
            this.cacheFilename = cacheFilename;
            return this;
        }

        public Builder setVerifyMd5(String verifyMd5) {
            this.verifyMd5 = verifyMd5;
            return this;
        }

        public Builder setAppData(String appData) {
            this.appData = appData;
            return this;
        }

        public Builder setCurrentBytes(long currentBytes) {
            this.currentBytes = currentBytes;
            return this;
        }

        public Builder setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
            return this;
        }

        public Builder setLastModification(long lastModification) {
            this.lastModification = lastModification;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setWifiRequired(boolean wifiRequired) {
            this.wifiRequired = wifiRequired;
            return this;
        }

        public Builder setWeakReference(boolean weakReference) {
            this.weakReference = weakReference;
            return this;
        }

        public Builder setCallbackUi(boolean callbackUi) {
            this.callbackUi = callbackUi;
            return this;
        }

        public Builder setFileControlByIris(boolean fileControlByIris) {
            this.fileControlByIris = fileControlByIris;
            return this;
        }

        public Builder setSendBroadcast(boolean sendBroadcast) {
            this.sendBroadcast = sendBroadcast;
            return this;
        }

        /**
         * Merges into the existing map; the argument must be non-null because HashMap.putAll
         * dereferences it.
         */
        public Builder setHeaders(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        /**
         * 默认值为2
         */
        public Builder setIrisPriority(int priority) {
            this.irisPriority = priority;
            return this;
        }

        public Builder setBusiness(String business) {
            this.business = business;
            return this;
        }

        public Builder setConnectionType(int connectionType) {
            this.connectionType = connectionType;
            return this;
        }

        public Builder setVerifyKey(String verifyKey) {
            this.verifyKey = verifyKey;
            return this;
        }

    }

}
