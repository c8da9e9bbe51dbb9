/*
 * Immutable snapshot of one download task's id, URL, file location, caller data, status and byte
 * counts, assembled through CallerInfoBuilder. Any field not set on the builder stays null or 0 in
 * the snapshot.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

/**
 * 下载任务信息。
 */
public class CallerInfo {

    /**
     * Null if setId was never called on the builder.
     */
    private final String id;
    /**
     * 原始的Url
     */
    private final String url;

    /**
     * 文件存储路径。
     */
    private final String filePath;

    private final String fileName;

    /**
     * 由拉取方自定义的数据。
     */
    private final String appData;

    private final String tag;

    /**
     * 下载器状态。
     */
    private final int status;

    /**
     * 当前已下载的字节数
     */
    private final long currentBytes;

    /**
     * 当前文件的最大字节数。
     */
    private final long totalBytes;

    private final long lastModification;

    /**
     * Private, so instances come only from CallerInfoBuilder.build, which passes itself; every
     * field is copied at that moment, so later builder changes do not affect this object.
     */
    private CallerInfo(CallerInfoBuilder builder) {
        this.id = builder.id;
        this.url = builder.url;
        this.filePath = builder.filePath;
        this.fileName = builder.fileName;
        this.appData = builder.appData;
        this.tag = builder.tag;
        this.status = builder.status;
        this.currentBytes = builder.currentBytes;
        this.totalBytes = builder.totalBytes;
        this.lastModification = builder.lastModification;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getAppData() {
        return appData;
    }

    public int getStatus() {
        return status;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getLastModification() {
        return lastModification;
    }

    /**
     * Lists every field except tag; the label reads IrisCallerInfo rather than the class name.
     */
    @Override
    public String toString() {
        return "IrisCallerInfo{"
                + "id=" + id + ", status=" + status + ", url='"
                + url + '\'' + ", filepath='" + filePath + '\''
                + ", fileName='" + fileName + '\''
                + ", appData='" + appData + '\''
                + ", currentBytes=" + currentBytes
                + ", totalBytes=" + totalBytes
                + ", lastModification=" + lastModification + '}';
    }

    /**
     * Mutable, chainable builder: each setter stores its argument as is, without validation, and
     * returns the same builder. build may be called more than once, and each call gives an
     * independent snapshot of the current values.
     */
    public static final class CallerInfoBuilder {
        private String id;
        private String url;
        private String filePath;
        private String fileName;
        private String appData;
        private String tag;
        private int status;
        private long currentBytes;
        private long totalBytes;
        private long lastModification;

        public CallerInfoBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public CallerInfoBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public CallerInfoBuilder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public CallerInfoBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public CallerInfoBuilder setAppData(String appData) {
            this.appData = appData;
            return this;
        }

        public CallerInfoBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Stores any int; no range is checked here.
         */
        public CallerInfoBuilder setStatus(int status) {
            this.status = status;
            return this;
        }

        /**
         * Stored without clamping, so a value above totalBytes is accepted.
         */
        public CallerInfoBuilder setCurrentBytes(long currentBytes) {
            this.currentBytes = currentBytes;
            return this;
        }

        /**
         * No check ties this to currentBytes; the value is stored exactly as passed.
         */
        public CallerInfoBuilder setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
            return this;
        }

        public CallerInfoBuilder setLastModification(long lastModification) {
            this.lastModification = lastModification;
            return this;
        }

        public CallerInfo build() {
            return new CallerInfo(this);
        }
    }

}
