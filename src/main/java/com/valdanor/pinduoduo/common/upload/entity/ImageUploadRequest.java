/*
 * Describes one image upload. A builder collects settings with defaults, and the private
 * constructor copies them into the inherited base fields and into image-only fields. After
 * construction, the remaining fields hold mutable upload state through getters and setters: the
 * current part, the chunk and part counters, the pending-part count, the completion latch, and
 * flags such as merged, sealed, finished and CDN-ready. Because the constructor is private,
 * requests are made only through the builder's build method.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import android.text.TextUtils;

import com.valdanor.pinduoduo.common.upload.interfaces.PartUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.ResultProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.media.MediaTypeHelper;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ImageUploadRequest extends BaseUploadRequest {
    private boolean cacheHit;
    private String cdnPath;
    private String uploadToken;
    private boolean merged;
    private boolean sealed;
    /**
     * Null until setCompletionLatch is called.
     */
    private CountDownLatch completionLatch;
    private int currentPart;
    private boolean retryable;
    /**
     * How many parts fit in free memory at once, taken when a split upload starts.
     */
    private int maxParallelNum;
    /**
     * Returned as it is by getPendingParts, so callers change this one counter in place.
     */
    private AtomicInteger pendingParts = new AtomicInteger(0);
    private boolean finished;
    /**
     * Plain int counters, separate from the inherited atomic sequence, advanced by
     * nextChunkCounter and nextPartCounter.
     */
    private int chunkCounter = 0;
    private int partCounter = 0;
    private boolean cdnReady;
    private String imageKey;
    /**
     * Created at once so getProgressState returns an object until setProgressState replaces it.
     */
    private UploadSessionInfo progressState = new UploadSessionInfo();
    private boolean fileChecked;
    /**
     * Starts as an empty object, but the constructor replaces it with the builder's object, which
     * is also empty by default.
     */
    private JSONObject extraJson = new JSONObject();
    private boolean smartCut;
    private boolean multipart;
    private boolean enableCdnCache;
    private String cdnDomain;
    private long fileTimestamp;
    private boolean compressed;
    private String cdnUrl;
    private UploadTypes.Mp4UploadType videoUploadType;
    private PartUploadListener cacheResult;

    private ResultProvider uploadTarget;

    /**
     * Copies builder values field by field; the steps marked below derive a value instead of
     * copying it.
     */
    private ImageUploadRequest(ImageUploadRequestBuilder builder) {
        this.networkEnvironment = builder.networkEnvironment;
        this.appId = builder.appId;
        this.uploadType = builder.uploadType;
        this.debug = builder.debug;
        this.accessToken = builder.accessToken;
        this.accessTokenKey = builder.accessTokenKey;
        this.needFillAccessToken = builder.needFillAccessToken;
        this.filePath = builder.filePath;
        this.bucketTag = builder.bucketTag;
        // An explicit media type wins; otherwise the type is looked up from the file path through
        // MediaTypeHelper.
        if (!TextUtils.isEmpty(builder.mediaType)) {
            this.mediaType = builder.mediaType;
        } else {
            this.mediaType = MediaTypeHelper.getMimeType(builder.filePath);
        }
        this.apiHost = builder.apiHost;
        // A non-empty upload host also becomes the sign URL and sets signUrlSet, so hasSignUrl
        // reports true. Otherwise the sign URL is an empty string, not null.
        if (!TextUtils.isEmpty(builder.uploadHost)) {
            this.signUrl = builder.uploadHost;
            this.signUrlSet = true;
        } else {
            this.signUrl = "";
        }
        this.uploadHost = builder.uploadHost;
        // Attempts always start at zero, whatever attempt count the builder holds.
        this.attemptCount = 0;
        this.maxRetryCount = builder.maxRetryCount;
        this.bigPartMaxRetryCount = builder.bigPartMaxRetryCount;
        // Takes the builder's counter object itself, so every request built from one builder
        // shares and advances the same sequence.
        this.sequence = builder.sequence;
        this.cacheResult = builder.cacheResult;
        this.regionHost = builder.regionHost;
        this.enableVerify = builder.enableVerify;
        this.cacheHit = builder.cacheHit2;
        this.mogrParams = builder.mogrParams;
        // Records whether a template was present at build time, for isMogrParamsSet.
        if (!TextUtils.isEmpty(this.mogrParams)) {
            mogrParamsSet = true;
        }
        this.supportMultiSet = builder.supportMultiSet;
        this.originalFileName = builder.fileName;
        this.enableAntiToken = builder.cacheHit;
        this.enableCdnCache = builder.enableCdnCache;
        this.cdnDomain = builder.cdnDomain;
        this.fileTimestamp = builder.fileTimestamp;
        this.uploadTarget = builder.uploadTarget;
        this.extraJson = builder.extraJson;
        this.videoUploadType = builder.videoUploadType;
        this.extraInfo = builder.extraInfo;
        this.cdnSign = builder.cdnSign;
        this.signPrivate = builder.signPrivate;
        // The builder keeps a primitive long, so this boxed limit is never null here and is 0 when
        // not set.
        this.speedLimitKb = builder.speedLimitKb;
        this.bizTag = builder.bizTag;
        this.business = builder.business;
        this.headers = builder.headers;
        this.callback = builder.callback;
        this.imageOperations = builder.imageOperations;
    }
    public PartUploadListener getCacheResult() {
        return cacheResult;
    }

    public boolean isCacheHit() {
        return cacheHit;
    }
    public int getCurrentPart() {
        return currentPart;
    }

    public void setCurrentPart(int part) {
        this.currentPart = part;
    }
    public CountDownLatch getCompletionLatch() {
        return completionLatch;
    }

    public void setCompletionLatch(CountDownLatch latch) {
        this.completionLatch = latch;
    }
    public void setUploadToken(String token) {
        this.uploadToken = token;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public void setCdnPath(String path) {
        this.cdnPath = path;
    }
    public boolean isSealed() {
        return sealed;
    }

    public void setSealed(boolean sealed) {
        this.sealed = sealed;
    }

    public ResultProvider getUploadTarget() {
        return uploadTarget;
    }
    public UploadTypes.Mp4UploadType getVideoUploadType() {
        return videoUploadType;
    }

    public void setMaxParallelNum(int maxParallelNum) {
        this.maxParallelNum = maxParallelNum;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public AtomicInteger getPendingParts() {
        return pendingParts;
    }
    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Adds one before returning, so the first call returns 1; nextPartCounter works the same way
     * on its own counter.
     */
    public int nextChunkCounter(){
        return ++this.chunkCounter;
    }

    public int nextPartCounter(){
        return ++this.partCounter;
    }

    public JSONObject getExtraJson() {
        return extraJson;
    }
    public boolean isFileChecked() {
        return fileChecked;
    }

    public void setFileChecked(boolean fileChecked) {
        this.fileChecked = fileChecked;
    }
    public boolean isCdnReady() {
        return cdnReady;
    }

    public void setCdnReady(boolean cdnReady) {
        this.cdnReady = cdnReady;
    }


    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public UploadSessionInfo getProgressState() {
        return progressState;
    }

    public void setProgressState(UploadSessionInfo progressState) {
        this.progressState = progressState;
    }

    public boolean isMultipart() {
        return multipart;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public String getCdnUrl() {
        return cdnUrl;
    }

    public void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    public void setSmartCut(boolean smartCut) {
        this.smartCut = smartCut;
    }

    public boolean isSmartCut() {
        return smartCut;
    }

    public boolean isEnableCdnCache() {
        return enableCdnCache;
    }

    public String getCdnDomain() {
        return cdnDomain;
    }

    public long getFileTimestamp() {
        return fileTimestamp;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    /**
     * Collects settings before build. Defaults include app id 3, two retries for normal and big
     * parts, an empty access token and key, and network environment 0. Each with method returns
     * the builder for chaining.
     */
    public static class ImageUploadRequestBuilder {


        private SignatureProvider imageOperations;
        private UploadTypes.Mp4UploadType videoUploadType;
        private String fileName;
        private boolean cacheHit = false;
        private ResultProvider uploadTarget;

        private JSONObject extraJson = new JSONObject();
        private boolean cdnSign;
        private boolean signPrivate;
        private int networkEnvironment = 0;
        private Map<String, String> extraInfo;
        private boolean enableCdnCache;
        private String cdnDomain;
        private long fileTimestamp;
        private String appId = "3";
        private int uploadType;

        private boolean debug = false;
        private String accessToken = "";
        private String accessTokenKey = "";
        private boolean needFillAccessToken = false;
        private String filePath;
        private String bucketTag;
        private String mediaType;
        private String apiHost;
        private String uploadHost;

        private int attemptCount = 0;
        private int maxRetryCount = 2;
        private int bigPartMaxRetryCount = 2;
        private AtomicInteger sequence = new AtomicInteger(0);

        private PartUploadListener cacheResult;

        private String regionHost;
        private boolean enableVerify;
        private long speedLimitKb;
        private boolean cacheHit2;
        private String mogrParams;
        private boolean supportMultiSet = false;
        private String bizTag;
        private Map<String, String> headers;
        private String business;
        private Runnable callback;

        /**
         * Private, so builders come only from create.
         */
        private ImageUploadRequestBuilder() {

        }

        public static ImageUploadRequestBuilder create() {
            return new ImageUploadRequestBuilder();
        }

        /**
         * Can be called more than once; each call makes a new request from the current values.
         */
        public ImageUploadRequest build() {
            return new ImageUploadRequest(this);
        }

        public ImageUploadRequest.ImageUploadRequestBuilder withAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public ImageUploadRequest.ImageUploadRequestBuilder withUploadType(int uploadType) {
            this.uploadType = uploadType;
            return this;
        }

        public ImageUploadRequest.ImageUploadRequestBuilder withAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        /**
         * When true, configureAuth may later fill in a token if the request has none.
         */
        public ImageUploadRequest.ImageUploadRequestBuilder withNeedFillAccessToken(boolean needFillAccessToken) {
            this.needFillAccessToken = needFillAccessToken;
            return this;
        }

        public ImageUploadRequest.ImageUploadRequestBuilder withFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public ImageUploadRequest.ImageUploadRequestBuilder withBucketTag(String bucketTag) {
            this.bucketTag = bucketTag;
            return this;
        }

        /**
         * Leave it empty to have the type derived from the file path.
         */
        public ImageUploadRequest.ImageUploadRequestBuilder withMediaType(String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * This value also decides the sign URL in the request constructor.
         */
        public ImageUploadRequest.ImageUploadRequestBuilder withUploadHost(String uploadHost) {
            this.uploadHost = uploadHost;
            return this;
        }

        public ImageUploadRequest.ImageUploadRequestBuilder withMaxRetryCount(int maxRetryCount) {
            this.maxRetryCount = maxRetryCount;
            return this;
        }

        public ImageUploadRequest.ImageUploadRequestBuilder withCacheResult(PartUploadListener listener) {
            this.cacheResult =listener;
            return this;
        }

        public ImageUploadRequestBuilder withRegionHost(String regionHost) {
            this.regionHost = regionHost;
            return this;
        }
        public ImageUploadRequest.ImageUploadRequestBuilder withBizTag(String bizTag) {
            this.bizTag = bizTag;
            return this;
        }

        public ImageUploadRequestBuilder withBusiness(String business) {
            this.business = business;
            return this;
        }
        public ImageUploadRequest.ImageUploadRequestBuilder withHeaders(Map<String, String> headers) {
            // Stores a copy of the given map, or an empty map for null, so later changes to the
            // caller's map do not reach the request.
            this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
            return this;
        }

        public ImageUploadRequest.ImageUploadRequestBuilder withImageOperations(SignatureProvider operations) {
            this.imageOperations = operations;
            return this;
        }
    }
}
