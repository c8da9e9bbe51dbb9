package com.bumptech.glide.load.callback;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.disk.impl.CacheType;
import com.bumptech.glide.request.RequestListener;

import java.util.Map;

/**
 * Stand-in for the per-load options and trace record of the modified Glide 3 build the app was
 * made with (the app's code names it both {@code StringCallback} and, shrunk, {@code load.b.b_2};
 * its CDN parameters {@code LoadKey} and {@code b_2.b_3}). That build
 * handed the record to its engine, which filled in timings, sizes and cache details; Glide 3.7.0
 * takes no such record, so here it holds what the app's own code writes and reads.
 * Only the members the project calls; the fork's shrunk field name is given on each.
 */
public class StringCallback {

    /** e */
    public long loadId;
    /** z: the URL the caller asked for. */
    public String originUrl;
    /** A: the URL actually loaded. */
    public String url;
    /** q */
    public String pageSn;
    public Map<String, String> pageSnMap;
    public boolean atFrontOfQueue;
    /** b */
    public long bizId;
    /** c */
    public String businessType;
    public String customBizType;
    public boolean ignoreComponentPackage;
    /** Whether the model is a string URL. */
    public boolean stringModel;

    /** d */
    public Map<String, String> requestHeaders;
    /** bH: the URL after its host was swapped for an HTTP/3 one. */
    public String h3Url;
    /** l */
    public boolean combine;
    /** m: results are delivered on the loading thread. */
    public boolean childThreadDelivery;
    /** n: the listener used for child-thread delivery. */
    public RequestListener childThreadListener;
    /** s */
    public int originQuality;
    /** t */
    public int experimentQuality;
    /** u */
    public boolean httpUrl;
    /** v: the listener is given the domain-resolved URL. */
    public boolean resolveDomain;
    /** w */
    public boolean bitmapTarget;
    /** x */
    public boolean emptyUrl;
    /** y */
    public String emptyUrlStack;
    /** B: LogTime of the load's start. */
    public long startTime;
    /** C: LogTime at which the request was handed to Glide. */
    public long intoTime;
    /** aa */
    public String cacheFilePath;
    /** ab: "internet", "disk", "memory", ... */
    public String resourceType;
    /** ad */
    public String imageFormat;
    /** ap */
    public long diskIoCost;
    /** aw */
    public long loadDataCost;
    /** ay */
    public int netTimes;
    /** aC */
    public String cdnMonitorCodes;
    /** aY */
    public long decodeCost;
    /** ba */
    public long threadSwitchCost;
    /** bb */
    public long totalCost;
    /** bc: time from start to the first frame shown. */
    public long firstFrameTime;
    /** bo: record firstFrameTime only, without a success report. */
    public boolean recordCostOnly;
    /** bh */
    public int densityDpi;
    /** bi */
    public int screenDensityDpi;
    /** bj */
    public boolean uniqueGifDecoder;
    /** bq */
    public boolean savePrevImage;
    /** br */
    public int savePrevImageCount;
    /** bs */
    public boolean traced;
    /** bt */
    public boolean superResolution;
    /** bw */
    public String scene;
    /** bx */
    public LoadKey cdnParams;
    /** bz: the watermark was left to the CDN. */
    public boolean cdnWatermark;
    /** bA */
    public int cdnWidth;
    /** bE: the watermark is drawn on the device. */
    public boolean localWatermark;

    // What the build's engine recorded of the load (names after the keys they are reported under).
    /** k_3 */
    public boolean downloadOnly;
    /** ag */
    public DiskCacheStrategy businessDiskCacheStrategy;
    /** ah */
    public DiskCacheStrategy realDiskCacheStrategy;
    /** E */
    public int requestBeginTimes;
    /** F */
    public long beginInterval;
    /** aD (CdnDataFetcher sets it as aA): the URL the fetcher requested. */
    public String requestUrl;
    /** aS */
    public long resourceSize;
    /** Z */
    public long sourceSize;
    /** am */
    public long startLoadToBegin;
    /** an */
    public long beginToSizeReady;
    /** ao */
    public long submitToDecodeFromCache;
    /** as */
    public long decodeFromCacheToOnLoadFailed;
    /** at */
    public long submitToDecodeFromSource;
    /** aE */
    public long cdnCost;
    /** ax */
    public long findComponentCost;
    /** aT */
    public long writeSourceCost;
    /** aV */
    public long writeResultCost;
    /** aq */
    public long diskFirstOpenCost;
    /** ar */
    public long diskGetCost;
    /** aZ */
    public long transformCost;
    /** aL */
    public long dnsCost;
    /** aM */
    public long connectCost;
    /** aN */
    public long tlsConnectCost;
    /** aP */
    public long latency;
    /** aQ */
    public long receiveCost;
    /** aR */
    public long responseCode;
    /** au */
    public long requestDispatchCost;
    /** ae */
    public int frameCount;
    /** Q */
    public int originWidth;
    /** R */
    public int originHeight;
    /** ai */
    public String pdicFailedMessage;
    /** aj */
    public int pdicFailedCode;
    /** H */
    public int cacheKeyWidth;
    /** I */
    public int cacheKeyHeight;
    /** T */
    public int sampleSize;
    /** L */
    public int decodeWidth;
    /** M */
    public int decodeHeight;
    /** N */
    public int displayWidth;
    /** O */
    public int displayHeight;
    /** J */
    public int viewWidth;
    /** K */
    public int viewHeight;
    /** be */
    public int exceptionTimes;
    /** bu */
    public long superResolutionCost;
    /** aG */
    public String dnsParseType;
    /** ak */
    public String transformId;
    /** aI */
    public String protocol;
    /** g */
    public boolean reloadDecode;
    /** h */
    public boolean reloadDecodeResult;
    /** aU */
    public boolean asyncWriteSource;
    /** aW */
    public boolean asyncWriteResult;
    /** bG */
    public Exception fallbackException;
    /** az */
    public String netLibrary;
    public String netLibraryReason;
    /** aH */
    public String dnsIps;
    /** aO */
    public boolean reuseConnection;
    /** aB */
    public String allUsedDomains;
    /** aF */
    public String remoteIp;
    /** aJ */
    public String connectException;
    /** aK */
    public String callException;
    /** bd */
    public String finallyFailedException;
    /** bC */
    public boolean triedRelationCache;
    /** bD */
    public boolean hitRelationCache;
    /** bB */
    public String relationCacheUrl;
    /** bk */
    public int ipStack;
    /** av */
    public String cdnCacheStatus;
    /** bI */
    public int callbackTiming;
    /** bl */
    public String loadThumbnailResult;
    /** bF */
    public Map<String, String> extraReport;
    /** af */
    public CacheType diskCacheDirType;
    /** bg: one entry per CDN attempt, for the resource report. */
    public java.util.List<StaticReportParams> staticReportParams;
    /** bf: only attempts answered 200 are reported. */
    public boolean reportSuccessOnly;

    /** bN: the business the load was made for, for reports. */
    public String getBizInfo() {
        return customBizType;
    }

    /** A record for one load (fork's {@code bK}). */
    public static StringCallback obtain(String originUrl, String pageSn, long loadId, Map<String, String> pageSnMap,
                                         boolean atFrontOfQueue, long bizId, String businessType, String customBizType,
                                         boolean ignoreComponentPackage, boolean stringModel) {
        StringCallback options = new StringCallback();
        options.originUrl = originUrl;
        options.pageSn = pageSn;
        options.loadId = loadId;
        options.pageSnMap = pageSnMap;
        options.atFrontOfQueue = atFrontOfQueue;
        options.bizId = bizId;
        options.businessType = businessType;
        options.customBizType = customBizType;
        options.ignoreComponentPackage = ignoreComponentPackage;
        options.stringModel = stringModel;
        return options;
    }

    /** One CDN attempt's figures for the resource report (fork's {@code b_2.a_2}). */
    public static class StaticReportParams {
        /** a */
        public String resourceId;
        /** b */
        public long dnsTime;
        /** c */
        public long connTime;
        /** d */
        public long latencyTime;
        /** e */
        public long rspTime;
        /** f */
        public long responseSize;
        /** g */
        public String protocol;
        /** h */
        public String serverIp;
        /** i */
        public String cdnCacheStatus;
    }

    /**
     * The CDN processing asked for one load, for the engine to put into the URL; with the URL it
     * makes the load's key.
     */
    public static class LoadKey {
        public final int cdnResizeType;
        public final int width;
        public final int quality;
        public final int scale;
        public final int cropWidth;
        public final int cropHeight;
        public final boolean cdnFlag;
        public final boolean clientCdnParams;
        public final String watermark;
        public final int watermarkSize;
        public final int gaussRadius;
        public final int gaussSigma;
        public final boolean paramsChanged;
        public final boolean webp;
        public final boolean nonUsePdic;
        public final boolean keepQualityRestore;
        /** q: the URL built from these parameters, once built. */
        public String builtUrl;

        public LoadKey(int cdnResizeType, int width, int quality, int scale, int cropWidth, int cropHeight,
                         boolean cdnFlag, boolean clientCdnParams, String watermark, int watermarkSize,
                         int gaussRadius, int gaussSigma, boolean paramsChanged, boolean webp, boolean nonUsePdic,
                         boolean keepQualityRestore) {
            this.cdnResizeType = cdnResizeType;
            this.width = width;
            this.quality = quality;
            this.scale = scale;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
            this.cdnFlag = cdnFlag;
            this.clientCdnParams = clientCdnParams;
            this.watermark = watermark;
            this.watermarkSize = watermarkSize;
            this.gaussRadius = gaussRadius;
            this.gaussSigma = gaussSigma;
            this.paramsChanged = paramsChanged;
            this.webp = webp;
            this.nonUsePdic = nonUsePdic;
            this.keepQualityRestore = keepQualityRestore;
        }
    }
}
