/*
 * Describes one upload request on top of BaseUploadRequest: the payload bytes, an avatar type, an
 * encryption flag, the file type, a listener, a resumable flag, image-processing params and
 * strategy, cancel and complete flags, and the server upload id. UploadTaskBuilder gathers the
 * inputs, and build() runs the private constructor. The constructor copies each builder value into
 * an inherited or own field. cancelled, completed, uploadId, fileType and resumable2 can still be
 * changed after construction through their setters.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import android.text.TextUtils;

import com.valdanor.pinduoduo.common.upload.interfaces.FileUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;

import java.util.Map;

public class UploadTask extends BaseUploadRequest {

    private byte[] data;

    private UploadTypes.AvaTarType callback3;

    private boolean encrypted;

    private String fileType;

    private FileUploadListener source;

    private boolean resumable2;

    private ImageProcessParams config;

    /**
     * cancelled and completed start false and change only through their setters; isCancelled2
     * reads cancelled.
     */
    private boolean cancelled = false;

    private boolean completed = false;

    private SmartImageOperations strategy;

    private String uploadId;

    public byte[] getData() {
        return data;
    }

    public UploadTypes.AvaTarType getCallback() {
        return callback3;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public FileUploadListener getSource() {
        return source;
    }

    public ImageProcessParams getConfig() {
        return config;
    }

    public SmartImageOperations getStrategy() {
        return strategy;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled2() {
        return cancelled;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileType() {
        // A null or empty fileType reads back as "unknown", while setFileType stores whatever raw
        // value it is given.
        if (TextUtils.isEmpty(fileType)) {
            return "unknown";
        }
        return fileType;
    }

    public void setResumable2(boolean resumable2) {
        this.resumable2 = resumable2;
    }

    public boolean isResumable2() {
        return resumable2;
    }


    /**
     * Inherited fields take builder values through a fixed mapping. For example, maxRetryCount
     * comes from threadCount (default 2), accessToken from appId (default ""), and imageOperations
     * from the SignatureProvider listener. Builder fields with no setter keep their initial
     * values.
     */
    private UploadTask(UploadTaskBuilder builder) {
        super();
        this.networkEnvironment = builder.retryCount;
        this.appId = builder.bizKey;
        this.uploadType = builder.maxRetry;
        this.debug = builder.forceUpload;
        this.accessToken = builder.appId;
        this.accessTokenKey = builder.appVersion;
        this.needFillAccessToken = builder.hasCustomName;
        this.filePath = builder.fileName;
        this.bucketTag = builder.uploadUrl;
        this.mediaType = builder.token;
        this.apiHost = builder.bucket;
        // signature 为空时 signUrl 置为空串
        if (!TextUtils.isEmpty(builder.signature)) {
            this.signUrl = builder.signature;
            signUrlSet = true;
        } else {
            this.signUrl = "";
        }
        // uploadHost and inputSignature take the signature as given, even when it is null or
        // empty.
        this.uploadHost = builder.signature;
        this.inputSignature = builder.signature;
        // Each new task starts with zero attempts.
        this.attemptCount = 0;
        this.maxRetryCount = builder.threadCount;
        this.data = builder.data;
        this.callback3 = builder.callback;
        this.regionHost = builder.mimeType;
        this.config = builder.config;
        this.strategy = builder.strategy;
        this.encrypted = builder.encrypted;
        this.source = builder.source;
        // mogrParams comes from the builder's filePath, and mogrParamsSet is raised only when that
        // value is non-empty.
        this.mogrParams = builder.filePath;
        if (!TextUtils.isEmpty(mogrParams)) {
            mogrParamsSet = true;
        }
        this.supportMultiSet = builder.autoRetry;
        this.originalFileName = builder.region;
        this.enableAntiToken = builder.compress;
        this.cdnSign = builder.useHttps;
        this.signPrivate = builder.verbose;
        this.extraInfo = builder.extraParams;
        this.speedLimitKb = builder.fileSize;
        this.enableVerify = builder.multipart;
        this.bizTag = builder.contentType;
        this.business = builder.cacheKey;
        this.headers = builder.headers;
        this.callback = builder.onComplete;
        this.imageOperations = builder.listener;
    }

    public static class UploadTaskBuilder {

        private String signature;

        private String appId = "";

        private String fileName;

        private String uploadUrl;

        private String token;

        private String contentType;

        private String cacheKey;

        private Map<String, String> headers;

        private Runnable onComplete;

        private Map<String, String> extraParams;

        private boolean forceUpload;

        private String mimeType;

        private String appVersion = "";

        private boolean hasCustomName = false;

        private int startOffset = 0;

        /**
         * threadCount defaults to 2 and feeds the task's maxRetryCount, not a thread pool.
         */
        private int threadCount = 2;

        private int maxRetry;

        private int retryCount;

        private int maxThreads = 2;

        private int priority = 0;

        private boolean autoRetry = false;

        private SignatureProvider listener;

        private boolean multipart;

        private String region;

        private String bizKey;

        private boolean compress = false;

        private long fileSize;

        private byte[] data;

        private boolean encrypted;

        private ImageProcessParams config;

        private SmartImageOperations strategy;

        private FileUploadListener source;

        private UploadTypes.AvaTarType callback;

        private String bucket;

        private boolean verbose;

        private boolean useHttps;

        private String filePath;

        private UploadTaskBuilder() {

        }

        /**
         * The builder constructor is private, so create() is the only entry point. build() can be
         * called repeatedly; each task shares the builder's data array and maps by reference.
         */
        public static UploadTaskBuilder create() {
            return new UploadTaskBuilder();
        }

        public UploadTask build() {
            return new UploadTask(this);
        }

        public UploadTaskBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public UploadTaskBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public UploadTaskBuilder setUploadUrl(String uploadUrl) {
            this.uploadUrl = uploadUrl;
            return this;
        }

        public UploadTaskBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public UploadTaskBuilder setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public UploadTaskBuilder setThreadCount(int threadCount) {
            this.threadCount = threadCount;
            return this;
        }

        public UploadTaskBuilder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public UploadTaskBuilder setSource(FileUploadListener source) {
            this.source = source;
            return this;
        }

        public UploadTaskBuilder setListener(SignatureProvider listener) {
            this.listener = listener;
            return this;
        }
    }
}
