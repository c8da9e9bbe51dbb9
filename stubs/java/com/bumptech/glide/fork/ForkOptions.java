package com.bumptech.glide.fork;

import java.util.List;

/**
 * Stand-in for the settings holder of the modified Glide 3 build the app was made with (its
 * options singleton, shrunk to {@code g_2}; Glide 3.7.0 has none of it). The app's config code
 * pushes remote config and A/B values into it and the app reads some back; the engine features
 * they tune (per-category disk caches, frame pacing, pdic decoding, request tracing, super
 * resolution) are not in Glide 3.7.0, so what only that engine read is kept and not acted on.
 * Only the members the project calls; the fork's shrunk member name is given on each.
 */
public final class ForkOptions {

    private static final ForkOptions INSTANCE = new ForkOptions();

    /** a: animated GIFs may be stopped. */
    public boolean stopGifEnabled;

    private boolean engineBuildsUrl;
    private boolean localWatermarkEnabled;
    private String qualityRestoreParams = "";
    private int requestTraceLevel;
    private boolean superResolutionEnabled;
    private UrlProvider urlProvider;
    private boolean specialRom;
    private boolean fixAnimatedImage;
    private boolean systemWebpDecodeEnabled;
    private boolean decodeFirstFrame;
    private boolean fixSwapBuffersCrash;
    private boolean diskCacheClosed;
    private int drawWithDoFrame;
    private boolean bitmapRecycleClosed;
    private long albumCacheSize;
    private long chatCacheSize;
    private long socialCacheSize;
    private long permanentCacheSize;
    private long activityCacheSize;
    private int displayWidth;
    private int displayHeight;
    private List<String> specialTransformIds;
    private int maxImageWidth;
    private int pdicMiddleImageWidth;
    private int diskCacheFindQueueSize;
    private int sourceServiceQueueSize;
    private int minFrameInterval;
    private int recommendFrameInterval;
    private int pendingRequestThreshold;
    private long maxPixelCount;

    private ForkOptions() {
    }

    /** b */
    public static ForkOptions getInstance() {
        return INSTANCE;
    }

    /** an: the engine builds the CDN URL from the per-load options. */
    public boolean isEngineBuildsUrl() {
        return engineBuildsUrl;
    }

    /** ao */
    public void setEngineBuildsUrl(boolean engineBuildsUrl) {
        this.engineBuildsUrl = engineBuildsUrl;
    }

    /** I: watermarks are drawn on the device instead of by the CDN. */
    public boolean isLocalWatermarkEnabled() {
        return localWatermarkEnabled;
    }

    /** W: the CDN processing step that restores an image's quality. */
    public String getQualityRestoreParams() {
        return qualityRestoreParams;
    }

    /** X */
    public void setQualityRestoreParams(String qualityRestoreParams) {
        this.qualityRestoreParams = qualityRestoreParams;
    }

    /** c: 0, no request is traced; 1, image views are; 2, image views and other targets. */
    public int getRequestTraceLevel() {
        return requestTraceLevel;
    }

    /** e */
    public boolean isSuperResolutionEnabled() {
        return superResolutionEnabled;
    }

    /** i: whether super resolution applies to loads of the given scene. */
    public boolean isSuperResolutionScene(String scene) {
        return superResolutionEnabled;
    }

    /** n: animated images are decoded while they download (no such decoder here, so off). */
    public boolean isProgressiveLoadEnabled() {
        return false;
    }

    /** p: the app's callback for debug mode, connectivity, URL building and headers. */
    public void setUrlProvider(UrlProvider urlProvider) {
        this.urlProvider = urlProvider;
    }

    /** ad */
    public void setSpecialRom(boolean specialRom) {
        this.specialRom = specialRom;
    }

    /** ah */
    public void setFixAnimatedImage(boolean fixAnimatedImage) {
        this.fixAnimatedImage = fixAnimatedImage;
    }

    /** aj */
    public void setSystemWebpDecodeEnabled(boolean systemWebpDecodeEnabled) {
        this.systemWebpDecodeEnabled = systemWebpDecodeEnabled;
    }

    /** o */
    public void setDecodeFirstFrame(boolean decodeFirstFrame) {
        this.decodeFirstFrame = decodeFirstFrame;
    }

    /** al */
    public void setFixSwapBuffersCrash(boolean fixSwapBuffersCrash) {
        this.fixSwapBuffersCrash = fixSwapBuffersCrash;
    }

    /** H */
    public void setDiskCacheClosed(boolean diskCacheClosed) {
        this.diskCacheClosed = diskCacheClosed;
    }

    /** d */
    public void setDrawWithDoFrame(int drawWithDoFrame) {
        this.drawWithDoFrame = drawWithDoFrame;
    }

    /** K */
    public void setBitmapRecycleClosed(boolean bitmapRecycleClosed) {
        this.bitmapRecycleClosed = bitmapRecycleClosed;
    }

    /** P */
    public void setAlbumCacheSize(long albumCacheSize) {
        this.albumCacheSize = albumCacheSize;
    }

    /** Q */
    public void setChatCacheSize(long chatCacheSize) {
        this.chatCacheSize = chatCacheSize;
    }

    /** R */
    public void setSocialCacheSize(long socialCacheSize) {
        this.socialCacheSize = socialCacheSize;
    }

    /** S */
    public void setPermanentCacheSize(long permanentCacheSize) {
        this.permanentCacheSize = permanentCacheSize;
    }

    /** T */
    public void setActivityCacheSize(long activityCacheSize) {
        this.activityCacheSize = activityCacheSize;
    }

    /** L */
    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    /** M */
    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }

    /** r */
    public void setSpecialTransformIds(List<String> specialTransformIds) {
        this.specialTransformIds = specialTransformIds;
    }

    /** w */
    public void setMaxImageWidth(int maxImageWidth) {
        this.maxImageWidth = maxImageWidth;
    }

    /** B */
    public void setPdicMiddleImageWidth(int pdicMiddleImageWidth) {
        this.pdicMiddleImageWidth = pdicMiddleImageWidth;
    }

    /** t */
    public void setDiskCacheFindQueueSize(int diskCacheFindQueueSize) {
        this.diskCacheFindQueueSize = diskCacheFindQueueSize;
    }

    /** v */
    public void setSourceServiceQueueSize(int sourceServiceQueueSize) {
        this.sourceServiceQueueSize = sourceServiceQueueSize;
    }

    /** k */
    public void setMinFrameInterval(int minFrameInterval) {
        this.minFrameInterval = minFrameInterval;
    }

    /** m */
    public void setRecommendFrameInterval(int recommendFrameInterval) {
        this.recommendFrameInterval = recommendFrameInterval;
    }

    /** af */
    public void setPendingRequestThreshold(int pendingRequestThreshold) {
        this.pendingRequestThreshold = pendingRequestThreshold;
    }

    /** z */
    public void setMaxPixelCount(long maxPixelCount) {
        this.maxPixelCount = maxPixelCount;
    }
}
