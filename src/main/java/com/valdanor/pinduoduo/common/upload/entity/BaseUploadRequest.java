/*
 * Holds the shared state of one upload request: settings that subclasses fill in, counters for
 * attempts, the chunk sequence and per-part retries, and the handle used to cancel network work in
 * flight. The mode field records which kind of handle was attached last. setQuickCall sets it to
 * 1, setCaller to 2 and addCaller to 3, and cancelActiveCall and clearCaller branch on that value.
 * cancel raises the volatile cancelled flag before it tears down the handle, so code that polls
 * isCancelled sees the stop at once. The paused and finishCallbacked flags are also volatile, so
 * every thread reads their latest value.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.upload.task.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract, so that concrete requests fill these protected fields in their own constructors, as
 * the image request does from its builder.
 */
public abstract class BaseUploadRequest {

    protected String appId;
    /**
     * 上传环境: 线上环境（默认）、宝贡小程序环境
     */
    protected int networkEnvironment;
    /**
     * 类型
     */
    public int uploadType;
    /**
     * 是否测试环境
     */
    protected boolean debug = false;
    /**
     * accessToken
     */
    protected String accessToken;
    protected String accessTokenKey;
    /**
     * 是否需要自动填充accessToken
     */
    protected boolean needFillAccessToken = false;
    /**
     * 待上传文件路径
     */
    protected String filePath;
    /**
     * bucketTag
     */
    protected String bucketTag;
    /**
     * 设置文件对应mimeType(非必需，不填默认设置对应格式)
     */
    protected String mediaType;
    /**
     * 签名URL生成host
     */
    protected String apiHost;
    /**
     * 文件上传host
     */
    protected String uploadHost;
    /**
     * 上传文件key
     */
    protected String uploadKey;
    /**
     * 是否https
     */
    protected boolean secure;
    /**
     * 上传文件md5
     */
    protected String fileMd5;
    /**
     * 上传文件大小
     */
    protected long uploadSize;
    /**
     * 上传会话
     */
    protected UploadErrorEntity uploadSession;

    protected int retryCount;
    /**
     * Byte position read and written through getOffset and setOffset; this class never moves it
     * forward itself.
     */
    protected long offset;
    protected long chunkSize;
    /**
     * 分片上传顺序
     */
    protected AtomicInteger sequence = new AtomicInteger(0);
    /**
     * Boxed, so it stays null here until a subclass sets it; toString prints it as it is.
     */
    protected Long speedLimitKb;
    /**
     * 是否开启校验
     */
    protected boolean enableVerify;
    protected String originalFileName;
    protected boolean enableAntiToken;
    protected Map<String, String> headers;
    protected boolean resumable;
    protected String regionHost;
    /**
     * 是否跳过图片压缩
     */
    protected boolean skipCompress;
    /**
     * 是否支持multiset接口
     */
    protected boolean supportMultiSet;
    protected String fileExtension;
    public String mogrParams;
    protected int attemptCount;
    protected int maxRetryCount;
    protected int bigPartMaxRetryCount;
    /**
     * Retry count per chunk index, filled by incrementPartRetryCount; an index with no entry has
     * not been counted yet.
     */
    protected ConcurrentHashMap<Integer, Integer> partRetryCounts = new ConcurrentHashMap<>();
    /**
     * Per-part times exposed through getPartTimestamps; this class only creates the map and never
     * writes to it.
     */
    protected Map<Integer, Long> partTimestamps = new HashMap<>();
    protected Map<String, String> extraInfo;
    protected boolean cdnSign;
    protected boolean signPrivate;
    protected SignatureProvider imageOperations;
    protected String bizTag;
    protected String business;
    /**
     * Running byte total grown by addAccumulatedBytes; it starts at zero and is never reset here.
     */
    protected long accumulatedBytes = 0L;
    protected ApplicationHostEntity resultHandler;
    /**
     * Set by a subclass constructor only when a non-empty upload host was given; read through
     * hasSignUrl.
     */
    protected boolean signUrlSet;
    /**
     * Set by a subclass constructor only when a non-empty template was given; read through
     * isMogrParamsSet.
     */
    protected boolean mogrParamsSet;
    protected String signUrl;
    /**
     * A signature the caller gave (an image task built with setSignature); null when it is to be
     * fetched.
     */
    protected String inputSignature;
    /**
     * Largest size seen, kept by updateMaxSize; it starts at zero.
     */
    protected long maxSize;
    /**
     * 请求的任务类型
     */
    public int mode;
    /**
     * Add a field to indicate that the task has been canceled
     */
    public volatile boolean cancelled = false;

    /**
     * Whether the request is paused
     */
    public volatile boolean paused = false;
    /**
     * 上传的请求对象, 用于canel请求用的
     */
    public QuickCall quickCall;
    /**
     * The single task that cancelActiveCall cancels while mode is 2.
     */
    public Task caller;
    public Runnable callback;
    /**
     * Tasks collected by addCaller for mode 3. It is a copy-on-write list, so cancelActiveCall
     * walks a snapshot and can iterate while tasks are added or removed.
     */
    private CopyOnWriteArrayList<Task> callers = new CopyOnWriteArrayList<>();

    /**
     * Set by prepareRequest and never cleared in this class.
     */
    private boolean prepared = false;
    /**
     * Set once the finish callback went out, so it is delivered only once.
     */
    private volatile boolean finishCallbacked = false;
    private boolean keepAlive;
    /**
     * Last active time
     */
    private long lastActiveTime;
    /**
     * Created at once so getExtras never returns null; callers change its public fields in place.
     */
    private UploadExtras extras = new UploadExtras();
    protected UploadInitInfo progressListener;

    /**
     * Mutable bag of options for signing, retry, resume and parallel parts. All flags start off,
     * the strings start empty and both numbers start at zero.
     */
    public static class UploadExtras {
        public String signKey = "";
        public String signToken = "";
        public String signVersion = "";
        public boolean enableSign = false;
        public boolean enableRetry = false;
        public boolean enableResume = false;

        public int maxParallel = 0;
        public int partSize = 0;
    }

    public String getAccessTokenKey() {
        return accessTokenKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getBucketTag() {
        return bucketTag;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    @Deprecated
    public String getApiHost() {
        return apiHost;
    }

    public String getSignUrl() {
        return signUrl;
    }

    public boolean hasSignUrl() {
        return signUrlSet;
    }

    public String getInputSignature() {
        return inputSignature;
    }

    public boolean hasInputSignature() {
        // Treats both null and an empty string as no signature.
        return !TextUtils.isEmpty(inputSignature);
    }

    public String getUploadHost() {
        return uploadHost;
    }

    public void setUploadHost(String uploadHost) {
        this.uploadHost = uploadHost;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public boolean isCdnSign() {
        return cdnSign;
    }

    public boolean isSignPrivate() {
        return signPrivate;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void incrementAttemptCount() {
        attemptCount++;
    }

    /**
     * Adds one and returns the new value, so on a fresh counter the first call returns 1 and
     * getSequence then also reads 1.
     */
    public int nextSequence() {
        return sequence.addAndGet(1);
    }

    /**
     * Counts the failures of one chunk. An index not yet in the map gets 1; an existing one is
     * read and stored back plus one, so two calls for chunk 3 leave 3 mapped to 2. The read and
     * the write are separate map calls made through the null-safe helpers.
     */
    public void incrementPartRetryCount(int chunkIndex) {
        if (partRetryCounts.containsKey(chunkIndex)) {
            int count = com.valdanor.pinduoduo.aop_defensor.UnboxGuard.unboxInteger((Integer) com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeConcurrentMapGet(partRetryCounts, chunkIndex));
            com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeConcurrentMapPut(partRetryCounts, chunkIndex, count + 1);
        } else {
            com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeConcurrentMapPut(partRetryCounts, chunkIndex, 1);
        }
    }

    /**
     * Returns the live map, not a copy, so the caller and this request see each other's changes.
     */
    public Map<Integer, Integer> getPartRetryCounts() {
        return partRetryCounts;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public int getBigPartMaxRetryCount() {
        return bigPartMaxRetryCount;
    }

    public int getSequence() {
        return sequence.get();
    }

    public String getUploadKey() {
        return uploadKey;
    }

    public void setUploadKey(String uploadKey) {
        this.uploadKey = uploadKey;
    }

    public boolean isSecure() {
        return secure;
    }

    public UploadExtras getExtras() {
        return extras;
    }

    /**
     * Switches to mode 1, so a later cancelActiveCall cancels this call. A task stored earlier
     * stays in its field but is no longer cancelled.
     */
    public void setQuickCall(QuickCall quickCall) {
        this.quickCall = quickCall;
        mode = 1;
    }

    /**
     * Switches to mode 2, so a later cancelActiveCall cancels this task instead of any quick call
     * stored earlier.
     */
    public void setCaller(Task caller) {
        this.caller = caller;
        mode = 2;
    }

    /**
     * Drops the reference for mode 1 or mode 2 without cancelling it. In mode 3, or before any
     * handle was set, it does nothing.
     */
    public void clearCaller() {
        if (mode == 2) {
            this.caller = null;
        } else if (mode == 1) {
            this.quickCall = null;
        }
    }

    /**
     * Appends the task and switches to mode 3, so a later cancel reaches every listed task rather
     * than a single call or task.
     */
    public synchronized void addCaller(Task caller) {
        this.callers.add(caller);
        mode = 3;
    }

    /**
     * Removes one task from the list and leaves mode unchanged.
     */
    public synchronized void removeCaller(Task caller) {
        this.callers.remove(caller);
        Logger.i("Galerie.Upload.BaseUploadReq", "remove caller");
    }

    /**
     * The flag is raised first, so workers that poll it stop even if no handle is attached yet.
     */
    public void cancel() {
        this.cancelled = true;
        cancelActiveCall();
    }

    /**
     * Cancels only the handle kind that mode names, then forgets it: in mode 1 the quick call, in
     * mode 2 the single task, and in mode 3 each listed task. With mode 0, or when the handle is
     * already null, nothing is cancelled. It is synchronized together with addCaller and
     * removeCaller, so those two wait while a cancel runs.
     */
    public synchronized void cancelActiveCall() {
        if (mode == 1 && this.quickCall != null) {
            this.quickCall.cancel();
            this.quickCall = null;
            Logger.i("Galerie.Upload.BaseUploadReq", "cancel quick");
        } else if (mode == 2 && this.caller != null) {
            this.caller.cancel();
            this.caller = null;
            Logger.i("Galerie.Upload.BaseUploadReq", "cancel caller");
        } else if (mode == 3 && this.callers != null) {
            for (Task t : this.callers) {
                t.cancel();
            }
            Logger.i("Galerie.Upload.BaseUploadReq", "cancel callerList");
            // Cleared after cancelling, so a second cancel does not cancel the same tasks again.
            callers.clear();
        }
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Marks the request as one that went through the endpoint or split steps (reported as an old
     * upload).
     */
    public void prepareRequest() {
        prepared = true;
    }

    public boolean isFinishCallbacked() {
        return finishCallbacked;
    }

    public void setFinishCallbacked(boolean finishCallbacked) {
        this.finishCallbacked = finishCallbacked;
    }

    /**
     * Overwrites the environment, app id and debug flag on every call. The token is filled only
     * when auto-fill was requested, no token is set yet and the given one is non-empty, so an
     * existing token is never replaced. Returns this so calls can be chained.
     */
    public BaseUploadRequest configureAuth(String appId, int environment, boolean isDebug, String accessToken) {
        // environment
        networkEnvironment = environment;
        this.appId = appId;
        this.debug = isDebug;
        // accessToken
        if (needFillAccessToken && TextUtils.isEmpty(this.accessToken) && !TextUtils.isEmpty(accessToken)) {
            this.accessToken = accessToken;
            // The token is logged only through the desensitize helper.
            Logger.i("Galerie.Upload.BaseUploadReq", "auto fill accessToken:%s", com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils.desensitize(accessToken));
        }
        return this;
    }

    public int getNetworkEnvironment() {
        return networkEnvironment;
    }

    public String getAppId() {
        return appId;
    }

    public int getUploadType() {
        return uploadType;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
    }

    public Map<Integer, Long> getPartTimestamps() {
        return partTimestamps;
    }

    /**
     * Keeps the largest size seen. With maxSize at 100, passing 80 returns 100, and passing 150
     * stores and returns 150.
     */
    public long updateMaxSize(long newSize) {
        if (newSize > this.maxSize) {
            this.maxSize = newSize;
        }
        return this.maxSize;
    }

    public SignatureProvider getImageOperations() {
        return imageOperations;
    }

    public ApplicationHostEntity getResultHandler() {
        return resultHandler;
    }

    public void setResultHandler(ApplicationHostEntity resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setSkipCompress(boolean skipCompress) {
        this.skipCompress = skipCompress;
    }

    public boolean isSkipCompress() {
        return skipCompress;
    }

    public boolean isMogrParamsSet() {
        return mogrParamsSet;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5= fileMd5;
    }

    public long getUploadSize() {
        return uploadSize;
    }

    public void setUploadSize(long size) {
        this.uploadSize = size;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }
    /**
     * Checks the current text of the public mogrParams field. isMogrParamsSet instead reflects
     * what the constructor saw, so the two can differ if the field is changed later.
     */
    public boolean hasMogrTemplate() {
        return !TextUtils.isEmpty(mogrParams);
    }

    public String getMogrParams() {
        return mogrParams;
    }

    public Long getSpeedLimitKb() {
        return speedLimitKb;
    }

    public boolean isEnableVerify() {
        return enableVerify;
    }

    public String getRegionHost() {
        return regionHost;
    }

    /**
     * Adds the bytes and returns the new total: starting from 0, adding 4096 and then 1024 returns
     * 4096 and then 5120.
     */
    public long addAccumulatedBytes(long bytes) {
        return accumulatedBytes += bytes;
    }

    public void setProgressListener(UploadInitInfo listener) {
        progressListener = listener;
    }
    public void setUploadSession(UploadErrorEntity session) {
        this.uploadSession = session;
    }
    public boolean isResumable() {
        return resumable;
    }
    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }
    public Map<String, String> getHeaders() {
        return headers;
    }
    public String getBusiness() {
        return business;
    }

    public String getBizTag() {
        return bizTag;
    }
    public boolean isSupportMultiSet() {
        return supportMultiSet;
    }
    public String getOriginalFileName() {
        return originalFileName;
    }
    public boolean isEnableAntiToken() {
        return enableAntiToken;
    }
    public void setRetryCount(int count){
        retryCount = count;
    }
    public int getRetryCount() {
        return retryCount;
    }
    public long getOffset() {
        return offset;
    }
    public void setOffset(long offset) {
        this.offset = offset;
    }
    public long getChunkSize() {
        return chunkSize;
    }

    /**
     * The access token and the headers pass through the desensitize helpers before printing; all
     * other fields, including the file path, print as they are.
     */
    @Override
    public String toString() {
        return "UploadReq{"
                + "networkEnvironment=" + networkEnvironment + ", appId='" + appId + '\''
                + ", isDebug=" + debug + '\''
                + ", uploadType=" + uploadType + '\''
                + ", uploadSize=" + uploadSize + '\''
                + ", needFillAccessToken=" + needFillAccessToken + '\''
                + ", accessTokenValue='" + com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils.desensitize(accessToken) + '\''
                + ", accessTokenKey='" + accessTokenKey + '\''
                + ", filePath='" + filePath + '\''
                + ", bucketTag='" + bucketTag + '\''
                + ", mediaType='" + mediaType + '\''
                + ", apiHost='" + apiHost + '\''
                + ", uploadHost='" + uploadHost + '\''
                + ", maxRetryCount=" + maxRetryCount
                + ", bigPartMaxRetryCount=" + bigPartMaxRetryCount + '\''
                + ", extraInfo=" + extraInfo + '\''
                + ", isCdnSign=" + cdnSign + '\''
                + ", isSignPrivate=" + signPrivate + '\''
                + ", isSupportMultiSet=" + supportMultiSet + '\''
                + ", isEnableAntiToken=" + enableAntiToken + '\''
                + ", speedLimitKB=" + speedLimitKb + '\''
                + ", enableVerify=" + enableVerify + '\''
                + ", business='" + business + '\''
                + ", headers=" + com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils.desensitizeMap(headers)
                + '}';
    }

}
