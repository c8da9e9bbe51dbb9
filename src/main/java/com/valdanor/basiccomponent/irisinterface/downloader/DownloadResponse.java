/*
 * Immutable result of a download, carrying identity, file location, status, byte counts, timing
 * costs, pause and interruption flags, error details and response headers. ResponseBuilder
 * collects the values through chainable setters, and build copies them into a new instance. The
 * headers map is copied entry by entry, so the response owns its own map.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances come only from ResponseBuilder.build; all fields are final, but getHeaders hands out
 * the live internal map.
 */
public class DownloadResponse {

    /**
     * Null unless setId was called; the other unset object fields are null too, except
     * innerRealUseUrl, which defaults to an empty string.
     */
    private final String id;
    /**
     * 原始的Url
     */
    private final String url;

    /**
     * 完成的文件存储路径。
     */
    private final String fileSavePath;

    private final String fileName;

    /**
     * 由拉取方自定义的数据。
     */
    private final String appData;

    /**
     * 下载器状态。
     */
    private final int status;
    /**
     * 当前已下载的字节数
     */
    private final long currentSize;
    /**
     * 当前文件的最大字节数。
     */
    private final long totalSize;

    private final long lastModification;

    /**
     * 是否从现有的断点续传任务执行
     */
    private final boolean fromBreakpoint;

    /**
     * 是否需要自动切到UI线程回调进来。
     */
    private final boolean isAutoCallbackToUIThread;

    /**
     * 异常的具体原因
     */
    private final String errorMsg;

    /**
     * 重试次数
     */
    private final int retryCount;
    /**
     * Http请求的返回CODE
     */
    private final int responseCode;
    /**
     * Iris内部的异常码
     */
    private final int errorCode;
    /**
     * 下载总耗时。
     */
    private final long totalCost;
    /**
     * 下载开始之前的准备阶段耗时。
     */
    private final long queueCost;
    private final long postCost;
    /**
     * 下载耗时。
     */
    private final long downloadCost;
    /**
     * 该下载有过暂停记录
     */
    private final boolean everBeenPaused;

    /**
     * 下载有过中断记录
     */
    private final boolean everBeenInterrupted;

    /**
     * 是否命中file缓存
     */
    private final boolean isFromCacheFile;

    /**
     * 实际使用的URL。
     */
    private final String innerRealUseUrl;

    /**
     * HTTP返回的响应头信息。
     */
    private final Map<String, String> headers = new HashMap<>();

    /**
     * Copies every builder field at construction time, so changing the builder after build does
     * not alter this response; autoCallbackToUIThread and fromCacheFile gain an is prefix here.
     */
    private DownloadResponse(ResponseBuilder builder) {
        this.id = builder.id;
        this.url = builder.url;
        this.fileSavePath = builder.fileSavePath;
        this.fileName = builder.fileName;
        this.appData = builder.appData;
        this.status = builder.status;
        this.currentSize = builder.currentSize;
        this.totalSize = builder.totalSize;
        this.lastModification = builder.lastModification;
        this.fromBreakpoint = builder.fromBreakpoint;
        this.isAutoCallbackToUIThread = builder.autoCallbackToUIThread;
        this.errorMsg = builder.errorMsg;
        this.retryCount = builder.retryCount;
        this.responseCode = builder.responseCode;
        this.errorCode = builder.errorCode;
        this.totalCost = builder.totalCost;
        this.postCost = builder.postCost;
        this.queueCost = builder.queueCost;
        this.downloadCost = builder.downloadCost;
        this.everBeenPaused = builder.everBeenPaused;
        this.everBeenInterrupted = builder.everBeenInterrupted;
        this.isFromCacheFile = builder.fromCacheFile;
        this.innerRealUseUrl = builder.innerRealUseUrl;
        // The builder's headers field starts null, so without setHeaders there is nothing to copy
        // and getHeaders returns an empty map rather than null.
        if (builder.headers != null) {
            // Copying the entries means later changes to the map given to setHeaders do not reach
            // this response.
            this.headers.putAll(builder.headers);
        }
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public String getAppData() {
        return appData;
    }

    public int getStatus() {
        return status;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public boolean isFromBreakpoint() {
        return fromBreakpoint;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getTotalCost() {
        return totalCost;
    }

    public long getDownloadCost() {
        return downloadCost;
    }

    public long getQueueCost() {
        return queueCost;
    }

    public boolean isEverBeenPaused() {
        return everBeenPaused;
    }

    public boolean isEverBeenInterrupted() {
        return everBeenInterrupted;
    }

    public boolean isFromCacheFile() {
        return isFromCacheFile;
    }

    public String getInnerRealUseUrl() {
        return innerRealUseUrl;
    }

    /**
     * Returns the internal map itself, so callers can add or remove headers on a built response.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Lists all 24 stored fields; the cost fields appear as total, post, download, queue rather
     * than in declaration order, and innerRealUseUrl is the only string left unquoted.
     */
    @Override
    public String toString() {
        return "DownloadResponse{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", fileSavePath='" + fileSavePath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", appData='" + appData + '\'' +
                ", status=" + status +
                ", currentSize=" + currentSize +
                ", totalSize=" + totalSize +
                ", lastModification=" + lastModification +
                ", fromBreakpoint=" + fromBreakpoint +
                ", isAutoCallbackToUIThread=" + isAutoCallbackToUIThread +
                ", errorMsg='" + errorMsg + '\'' +
                ", retryCount=" + retryCount +
                ", responseCode=" + responseCode +
                ", errorCode=" + errorCode +
                ", totalCost=" + totalCost +
                ", postCost=" + postCost +
                ", downloadCost=" + downloadCost +
                ", queueCost=" + queueCost +
                ", everBeenPaused=" + everBeenPaused +
                ", everBeenInterrupted=" + everBeenInterrupted +
                ", isFromCacheFile=" + isFromCacheFile +
                ", innerRealUseUrl=" + innerRealUseUrl +
                ", headers=" + headers +
                '}';
    }

    /**
     * Chainable builder: each setter stores its argument without validation and returns this
     * builder, so the same builder can be reused to build several responses.
     */
    public static final class ResponseBuilder {
        private String id;
        private String url;
        private String fileSavePath;
        private String fileName;
        private String appData;
        private int status;
        private long currentSize;
        private long totalSize;
        private long lastModification;
        private boolean fromBreakpoint;
        private boolean autoCallbackToUIThread;
        private String errorMsg;
        private int retryCount;
        private int responseCode;
        private int errorCode;
        /**
         * Held by reference until build, and its entries are copied only then, so edits made to
         * the map between setHeaders and build do show up in the response.
         */
        private Map<String, String> headers;
        /**
         * The cost fields start at 0 and the flags at false, the same values Java gives the
         * uninitialized fields above; innerRealUseUrl alone starts non-null, as an empty string.
         */
        private long totalCost = 0;
        private long postCost = 0;
        private long queueCost = 0;
        private long downloadCost = 0;
        private boolean everBeenPaused = false;
        private boolean everBeenInterrupted = false;
        private boolean fromCacheFile = false;
        private String innerRealUseUrl = "";

        public ResponseBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public ResponseBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ResponseBuilder setFileSavePath(String fileSavePath) {
            this.fileSavePath = fileSavePath;
            return this;
        }

        public ResponseBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public ResponseBuilder setAppData(String appData) {
            this.appData = appData;
            return this;
        }

        public ResponseBuilder setStatus(int status) {
            this.status = status;
            return this;
        }

        /**
         * currentSize and totalSize are stored independently, so a currentSize above totalSize is
         * accepted.
         */
        public ResponseBuilder setCurrentSize(long currentSize) {
            this.currentSize = currentSize;
            return this;
        }

        public ResponseBuilder setTotalSize(long totalSize) {
            this.totalSize = totalSize;
            return this;
        }

        public ResponseBuilder setLastModification(long lastModification) {
            this.lastModification = lastModification;
            return this;
        }

        public ResponseBuilder setFromBreakpoint(boolean isFromBreakPoint) {
            this.fromBreakpoint = isFromBreakPoint;
            return this;
        }

        /**
         * Only stored into isAutoCallbackToUIThread; this class does not switch threads itself.
         */
        public ResponseBuilder setAutoCallbackToUIThread(boolean auto) {
            this.autoCallbackToUIThread = auto;
            return this;
        }

        public ResponseBuilder setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }

        public ResponseBuilder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public ResponseBuilder setResponseCode(int code) {
            this.responseCode = code;
            return this;
        }

        public ResponseBuilder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        /**
         * Each cost is stored as passed; nothing checks that totalCost equals the other costs
         * combined, or any ordering among them.
         */
        public ResponseBuilder setTotalCost(long totalCost) {
            this.totalCost = totalCost;
            return this;
        }

        public ResponseBuilder setPostCost(long postCost) {
            this.postCost = postCost;
            return this;
        }

        public ResponseBuilder setQueueCost(long queueCost) {
            this.queueCost = queueCost;
            return this;
        }

        public ResponseBuilder setDownloadCost(long downloadCost) {
            this.downloadCost = downloadCost;
            return this;
        }

        public ResponseBuilder setEverBeenPaused(boolean everBeenPaused) {
            this.everBeenPaused = everBeenPaused;
            return this;
        }

        public ResponseBuilder setEverBeenInterrupted(boolean everBeenInterrupted) {
            this.everBeenInterrupted = everBeenInterrupted;
            return this;
        }

        public ResponseBuilder setFromCacheFile(boolean fromCacheFile) {
            this.fromCacheFile = fromCacheFile;
            return this;
        }

        /**
         * Passing null replaces the empty-string default with null.
         */
        public ResponseBuilder setInnerRealUseUrl(String innerRealUseUrl) {
            this.innerRealUseUrl = innerRealUseUrl;
            return this;
        }

        /**
         * Stores the caller's map reference, not a copy; passing null gives an empty map in the
         * response.
         */
        public ResponseBuilder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Each call builds a fresh response from the current builder state.
         */
        public DownloadResponse build() {
            return new DownloadResponse(this);
        }
    }

}
