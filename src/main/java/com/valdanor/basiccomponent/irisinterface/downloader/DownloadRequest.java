/*
 * Immutable description of one download, built through RequestBuilder, which supplies defaults,
 * normalizes the network type and gates the custom task id behind an AbTest switch. The
 * constructor copies every builder field and takes a separate copy of the headers map. Several
 * fields have no builder setter, so built requests always carry the builder defaults for them, and
 * a further group of getters returns fixed values regardless of the builder.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

import com.valdanor.core.ab.AbTest;

import java.util.HashMap;
import java.util.Map;

public class DownloadRequest {

    /**
     * 任务id。
     */
    private final String taskId;

    /**
     * Holds whatever the builder held, an empty string by default; no format check is made.
     */
    private final String url;
    /**
     * 文件存放的目录。
     */
    private final String saveDir;
    /**
     * 文件名称。
     */
    private final String fileName;
    /**
     * 文件分类名字。
     */
    private final String category;
    /**
     * 文件的标记。
     */
    private final String tag;
    /**
     * 期望的网络类型
     */
    private final int networkType;
    /**
     * 请求的Header.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * 失败之后的重试次数
     */
    private final int retryCount;
    /**
     * 最大速度
     */
    private final int maxSpeed;
    /**
     * 文件大小，默认-1。
     */
    private final long fileSize;
    /**
     * 请求方的自定义串。
     */
    private final String callerData;
    /**
     * 是否允许流量，默认是不允许流量。
     */
    private final boolean allowCellular;
    /**
     * 是否允许漫游，默认不允许
     */
    private final boolean allowRoaming;
    private final boolean verbose;
    /**
     * 是否允许断点续传
     */
    private final boolean allowResume;
    /**
     * 是否强制不缓存
     */
    private final boolean noCache;
    /**
     * 允许任务可以暂停次数,默认允许暂停一次。
     */
    private final int pauseTimes;
    /**
     * 下载引擎选择，有OkHttp和CDN。
     */
    private final DownloadEngine engine;
    /**
     * 引擎标签
     */
    private final String engineTag;
    /**
     * 是否允许任务失败时重新下载。
     */
    private final boolean allowRetry;
    /**
     * 是否强制下载
     * */
    private final boolean forceDownload;
    /**
     * 超时时间，默认1000
     * */
    private final int timeout;

    /**
     * Private, so requests come only from RequestBuilder.build; the builder's retryTimes becomes
     * retryCount here.
     */
    private DownloadRequest(RequestBuilder builder) {
        this.taskId = builder.taskId;
        this.saveDir = builder.saveDir;
        this.fileName = builder.fileName;
        this.category = builder.category;
        this.url = builder.url;
        this.maxSpeed = builder.maxSpeed;
        this.fileSize = builder.fileSize;
        // putAll copies the entries into this request's own map, so later edits to the builder's
        // map do not reach an already built request.
        this.headers.putAll(builder.headers);
        this.retryCount = builder.retryTimes;
        this.callerData = builder.callerData;
        this.allowCellular = builder.allowCellular;
        this.allowRoaming = builder.allowRoaming;
        this.verbose = builder.verbose;
        this.tag = builder.tag;
        this.networkType = builder.networkType;
        this.allowResume = builder.allowResume;
        this.noCache = builder.noCache;
        this.pauseTimes = builder.pauseTimes;
        this.engine = builder.engine;
        this.engineTag = builder.engineTag;
        this.allowRetry = builder.allowRetry;
        this.forceDownload = builder.forceDownload;
        this.timeout = builder.timeout;
    }

    /**
     * Empty unless a custom id got past the AbTest gate in setTaskId.
     */
    public String getTaskId() {
        return taskId;
    }

    public String getUrl() {
        return url;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public String getFileName() {
        return fileName;
    }

    public String getCategory() {
        return category;
    }

    public String getTag() {
        return tag;
    }

    public int getNetworkType() {
        return networkType;
    }

    /**
     * Returns the internal map itself, so a caller that modifies it changes this request's
     * headers.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getCallerData() {
        return callerData;
    }

    public boolean isAllowCellular() {
        return allowCellular;
    }

    public boolean isAllowRoaming() {
        return allowRoaming;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isAllowResume() {
        return allowResume;
    }

    public boolean isNoCache() {
        return noCache;
    }

    public int getPauseTimes() {
        return pauseTimes;
    }

    public DownloadEngine getEngine() {
        return engine;
    }

    public String getEngineTag() {
        return engineTag;
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public boolean isForceDownload() {
        return forceDownload;
    }

    public int getTimeout() {
        return timeout;
    }

    /*
     * Settings the downloader reads that a request can't set: each keeps its default.
     */

    public int getMaxConnectionCount() {
        return 1;
    }

    public int getMinCallbackInterval() {
        return 1000;
    }

    public int getPriority() {
        return 0;
    }

    public String getVerifyKey() {
        return "";
    }

    public String getVerifyMd5() {
        return "";
    }

    public boolean isCallbackUi() {
        return false;
    }

    public boolean isFileControlByIris() {
        return false;
    }

    public boolean isSendBroadcast() {
        return false;
    }

    public boolean isTopOfQueue() {
        return false;
    }

    public boolean isWeakReference() {
        return false;
    }

    /**
     * Chainable builder holding defaults; one builder may build several requests, and each takes
     * the values present at its build call.
     */
    public static final class RequestBuilder {
        private String url;
        /**
         * Because of these empty-string defaults, a built request never holds null in these fields
         * unless a setter is given null.
         */
        private String taskId = "";
        private String saveDir = "";
        private String fileName = "";
        private String tag = "";
        private String category = "";
        /**
         * 2 is both the starting value and the fallback setNetworkType uses for unsupported codes.
         */
        private int networkType = 2;
        /**
         * The builder has no method that adds to this map, so every built request starts with
         * empty headers.
         */
        private final Map<String, String> headers = new HashMap<>();
        /**
         * Set to -1 by the constructor and changed by no setter, so every built request reports a
         * file size of -1.
         */
        private long fileSize;
        private int retryTimes;
        /**
         * maxSpeed, noCache, pauseTimes, engineTag and timeout have no setters either, so a built
         * request always carries 0, false, 1, an empty string and 1000 for them.
         */
        private int maxSpeed = 0;
        private String callerData = "";
        private boolean allowCellular = false;
        private boolean allowRoaming = false;
        private boolean verbose = false;
        private boolean allowResume = false;
        private boolean noCache = false;
        private int pauseTimes = 1;
        /**
         * OKHTTP unless setEngine is called; setEngine stores whatever it gets, null included.
         */
        private DownloadEngine engine = DownloadEngine.OKHTTP;
        private String engineTag = "";
        private boolean allowRetry = false;
        private boolean forceDownload = false;
        private int timeout = 1000;

        /**
         * Gives url an empty string and fileSize -1 before any setter runs.
         */
        public RequestBuilder() {
            this.url = "";
            this.fileSize = -1;
        }

        public RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder setSaveDir(String saveDir) {
            this.saveDir = saveDir;
            return this;
        }

        public RequestBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public RequestBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        public RequestBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public RequestBuilder setTaskId(String taskId) {
            // The id is stored only when AbTest.isTrue reports true for this key; otherwise the
            // call is ignored and taskId keeps its earlier value, empty by default.
            if (AbTest.isTrue("ab_iris_enable_use_custom_taskid_72700", true)) {
                this.taskId = taskId;
            }
            return this;
        }

        public RequestBuilder setNetworkType(int networkType) {
            // 只接受0/2/4/8，其余按2处理
            if (networkType == 0 || networkType == 2
                    || networkType == 4
                    || networkType == 8) {
                this.networkType = networkType;
            } else {
                // For example, setNetworkType(3) leaves 2, the same as never calling it, while
                // setNetworkType(8) keeps 8.
                this.networkType = 2;
            }
            return this;
        }

        /**
         * Stored without a range check; it becomes the request's retryCount.
         */
        public RequestBuilder setRetryTimes(int retryTimes) {
            this.retryTimes = retryTimes;
            return this;
        }

        public RequestBuilder setCallerData(String callerData) {
            this.callerData = callerData;
            return this;
        }

        public RequestBuilder setAllowCellular(boolean allowCellular) {
            this.allowCellular = allowCellular;
            return this;
        }

        public RequestBuilder setAllowRoaming(boolean allowRoaming) {
            this.allowRoaming = allowRoaming;
            return this;
        }

        public RequestBuilder setVerbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }

        public RequestBuilder setAllowResume(boolean allowResume) {
            this.allowResume = allowResume;
            return this;
        }

        public RequestBuilder setEngine(DownloadEngine engine) {
            this.engine = engine;
            return this;
        }

        public RequestBuilder setAllowRetry(boolean allowRetry) {
            this.allowRetry = allowRetry;
            return this;
        }

        public RequestBuilder setForceDownload(boolean forceDownload) {
            this.forceDownload = forceDownload;
            return this;
        }

        /**
         * Each call creates a new request from the builder's current values, and the builder stays
         * usable afterwards.
         */
        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
