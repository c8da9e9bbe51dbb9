/*
 * Collects per-load diagnostics for one image load: identifiers, timings, sizes, and network and
 * disk-cache details. The load pipeline fills these in through public fields, and toString,
 * buildLogString and getPixelLimitMessage render them. Records are pooled: obtain or
 * obtainForCache take one from a shared queue, or allocate one when the queue is empty, and set
 * the request identity. recycle resets the fields and puts the record back in the queue, so a
 * caller must stop using a record once it has recycled it. getCacheKey and getWebRequestInfo
 * compute lazily and keep their results until recycle clears them.
 */
package com.bumptech.glide.load.loader;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bumptech.glide.fork.ForkOptions;
import com.bumptech.glide.fork.LoadMonitor;
import com.bumptech.glide.fork.WebRequestInfo;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valdanor.core.log.Logger;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class LoadRecord {
    /**
     * Shared across threads; the only accesses, in obtain and recycle, are synchronized on the
     * queue itself.
     */
    private static final Queue<LoadRecord> recyclePool = com.bumptech.glide.util.Util.createQueue(128);


    /**
     * Set by initialize to "new" when obtain had to allocate, and to "reuse" when the record came
     * from the pool.
     */
    public String createType;
    /**
     * getCacheKey uses this only when it is positive. Because the key is memoized, it must be set
     * before the first getCacheKey call.
     */
    public long keySuffix = 0L;
    /**
     * Set only through initialize; getCacheKey appends it last.
     */
    private String cacheKeyExtra;
    /**
     * Memoized result of getCacheKey. recycle clears it and initialize does not, so a record fresh
     * from obtain never starts with a stale key.
     */
    private String cacheKey;
    @Deprecated
    public String legacyKey;
    public Map<String, String> extras;
    public long loadId;
    /**
     * Accumulated text that buildLogString puts at the front of every log line. recycle gives the
     * record a new buffer rather than emptying this one.
     */
    public StringBuffer logBuffer = new StringBuffer();

    public boolean isRlAndDecode = false;
    public boolean rlAndDecodeResult = false;
    public boolean isCDCache = false;
    public boolean isFromNet = false;
    public boolean decodeOnly = false;
    public boolean combine = false;
    public boolean isExpired = false;
    public com.bumptech.glide.request.RequestListener request;
    public boolean fromCache = false;
    public LoadMonitor monitor;
    public String pageSn;
    public Map<String, String> requestParams;
    public int bitmapType;
    /**
     * Defaults to -1, which recycle restores, instead of the 0 that most int fields go back to.
     */
    public int sampleSizeHint = -1;
    /**
     * getWebRequestInfo returns null unless this is true.
     */
    public boolean needsUrlRewrite = false;
    public boolean isWatermarked = false;
    public boolean disableDownSampler = false;
    public boolean isDownSampled = false;
    public String tag = "";
    public String originUrl;
    /**
     * Starts as an empty string rather than null. getWebRequestInfo parses it as a URL, and
     * buildLogString prints it.
     */
    public String rewriteUrl = "";
    public int beginTimes = 0;
    public long startTimeMs;
    public long sendTimeMs;
    public long firstByteTimeMs;
    public long endTimeMs;
    public long startTimeNs = 0L;
    public boolean isAsyncLoad = false;
    public int outWidth;
    public int outHeight;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public int decodeWidth;
    public int decodeHeight;
    public int bitmapWidth;
    public int bitmapHeight;
    public int bitmapByteSize;
    public int originWidth;
    public int originHeight;
    public Bitmap.Config bitmapConfig;
    /**
     * Defaults to 1, which recycle restores, unlike the int fields that go back to 0.
     */
    public int sampleSize = 1;
    public long decodeStartMs;
    public long decodeEndMs;
    public long fetchDecodeTimes = 0;
    public long transformStartMs;
    public long fileSize;
    public String cacheFilePath;
    public String resourceName;
    public boolean isNetTimed = false;
    public String imageFormat;
    public int fileCount;
    public com.bumptech.glide.load.engine.disk.impl.CacheType diskDecodeType;
    public DiskCacheStrategy bDiskCacheStrategy;
    public DiskCacheStrategy rDiskCacheStrategy;
    public String dataSource;
    public int cacheFlag;
    public String transformId;


    public long sendToBeginMs;
    public long startLoadToBegin;
    public long beginToReady;
    public long startToDecodeCost;
    public long  diskTime;
    public long diskFileOpenTime;
    public long  diskGetTime;
    public long  diskCostToLoadFailed;
    public long   startToDisplayTime;
    public long requestDispatchTime;
    public String requestTag;
    public long loadDataTime = 0;
    public long fComponentTime = 0;
    public int netTimes;
    public String netTrace;
    public String netLogResult;
    public String accelDomains;
    public String cdnCodes;
    public String cdnHost;
    public long cdnCost;
    public String remoteIp;
    /**
     * Defaults to "skip", which recycle restores.
     */
    public String decodePolicyType = "skip";

    public String dnsIps;
    public String mimeType;
    public String dnsDomain;
    public String connectIp;
    public long dnsTime;
    public long connectTime;
    public long tlsConnectTime;
    public boolean reuseConn;
    public long latency;
    public long receiveTime;
    public long sendTime;
    public long responseSize;
    public long waitSourceTime = 0;
    public boolean asyncWaitSource = false;
    public long waitResult = 0;
    public boolean asyncWaitResult = false;
    public long cacheResult;
    public long decodeCost;
    public long transformCost;
    public long timestamp;
    public long totalTime;
    public String lastKey;
    public int onETBReady = 0;
    public boolean isPlaceholder;
    public List<CdnInfo> cdnInfoList;
    /**
     * Memoized by getWebRequestInfo and cleared by recycle.
     */
    private WebRequestInfo webRequestInfo;
    public boolean isCached;
    /**
     * Set by getWebRequestInfo when rewriteUrl can't be turned into a WebRequestInfo. Later calls
     * then return null at once instead of parsing again.
     */
    public boolean isUrlRewriteFailed;
    /**
     * Uses the same -1 default as sampleSizeHint, also restored by recycle.
     */
    public int sampleLevel = -1;
    public String sourceType;
    public boolean hasOrigin;

    public boolean isProgressive;
    public Map<String, String> headers;
    public Exception error;
    public String diagnosticInfo;
    public int sampleCount;
    public int sampleMode;
    public int frameIndex;
    public boolean isVideo;
    public long decodeCostMs;

    public int streamLength;
    public String mimeKind;
    public String exceptionMessage;
    public Exception exception;
    public boolean isCrashed;


    public long costMillis;

    public int retryCount;
    public boolean fromMemory;
    public int decodeRetry;
    public boolean supportsLocalWatermark = false;

    public boolean isStartedFromCache;
    public boolean isRestored;
    public boolean hasFullResult;
    public String errorDetail;

    /**
     * When this is set with a non-empty urlKey, getWebRequestInfo returns null without parsing
     * rewriteUrl.
     */
    public ImageRequestOptions webOptions;

    /**
     * Private, so records come only from obtain, which goes through the pool.
     */
    private LoadRecord() {
    }

    /**
     * Takes a queued record if there is one and allocates otherwise. Only the poll needs the lock,
     * because a polled record is out of the shared queue. Fields that initialize doesn't set keep
     * the defaults that recycle or the field initializers left.
     */
    public static LoadRecord obtain(String originUrl, String pageSN, long loadId, Map<String, String> requestParams,
                                    String legacyKey, String cacheExtra, boolean isFromNet, boolean isWatermarked) {
        String createType = "reuse";
        LoadRecord loadRecord;
        synchronized (recyclePool) {
            loadRecord = recyclePool.poll();
        }
        if (loadRecord == null) {
            loadRecord = new LoadRecord();
            createType = "new";
        }
        loadRecord.initialize(createType, originUrl, pageSN, loadId, requestParams,
            legacyKey, cacheExtra, isFromNet, isWatermarked);
        return loadRecord;
    }

    /**
     * Sets fromCache and keySuffix right after obtain and before the record is handed out. This
     * ensures the suffix is included when getCacheKey first builds and memoizes the key.
     */
    public static LoadRecord obtainForCache(String originUrl, String pageSN, long loadId, Map<String, String> requestParams,
            boolean fromCache, long keySuffix, String legacyKey, String cacheExtra,
            boolean isFromNet, boolean isWatermarked) {
        LoadRecord loadRecord = obtain(originUrl, pageSN, loadId, requestParams, legacyKey, cacheExtra, isFromNet, isWatermarked);
        loadRecord.fromCache = fromCache;
        loadRecord.keySuffix = keySuffix;
        return loadRecord;
    }

    /**
     * Overwrites only the request identity fields and leaves everything else at the values recycle
     * or the declarations gave.
     */
    private void initialize(String createType, String originUrl, String pageSN, long loadId, Map<String, String> requestParams,
                            String legacyKey, String cacheExtra, boolean isFromNet, boolean isWatermarked) {
        this.originUrl = originUrl;
        this.pageSn = pageSN;
        this.loadId = loadId;
        this.requestParams = requestParams;
        this.createType = createType;
        this.legacyKey = legacyKey;
        this.cacheKeyExtra = cacheExtra;
        this.isFromNet = isFromNet;
        this.isWatermarked = isWatermarked;
    }

    /**
     * Resets fields to their declared defaults and then returns the record to the pool. The
     * defaults include -1 for sampleSizeHint and sampleLevel, 1 for sampleSize, "skip" for
     * decodePolicyType, and empty strings for tag and rewriteUrl. Once this call returns, obtain
     * may hand the same object to another load, so the caller must drop its reference.
     */
    public void recycle() {
        createType = null;
        keySuffix = 0L;
        cacheKeyExtra = null;
        cacheKey = null;
        legacyKey = null;
        extras = null;
        loadId = 0L;
        logBuffer = new StringBuffer();
        isRlAndDecode = false;
        rlAndDecodeResult = false;
        isCDCache = false;
        isFromNet = false;
        decodeOnly = false;
        combine = false;
        isExpired = false;
        request = null;
        fromCache = false;
        monitor = null;
        pageSn = null;
        requestParams = null;
        bitmapType = 0;
        sampleSizeHint = -1;
        needsUrlRewrite = false;
        isWatermarked = false;
        disableDownSampler = false;
        isDownSampled = false;
        tag = "";
        originUrl = null;
        rewriteUrl = "";

        startTimeMs = 0L;
        firstByteTimeMs = 0L;

        beginTimes = 0;
        startTimeNs = 0L;
        isAsyncLoad = false;
        outWidth = 0;
        outHeight = 0;
        viewWidth = 0;
        viewHeight = 0;
        decodeWidth = 0;
        decodeHeight = 0;
        bitmapWidth = 0;
        bitmapHeight = 0;
        bitmapByteSize = 0;
        originWidth = 0;
        originHeight = 0;
        bitmapConfig = null;
        sampleSize = 1;
        decodeStartMs = 0L;
        decodeEndMs = 0L;
        fetchDecodeTimes = 0L;
        transformStartMs = 0L;
        fileSize = 0L;
        cacheFilePath = null;
        resourceName = null;
        isNetTimed = false;
        imageFormat = null;
        fileCount = 0;
        diskDecodeType = null;
        bDiskCacheStrategy = null;
        rDiskCacheStrategy = null;
        dataSource = null;
        cacheFlag = 0;
        transformId = null;
        sendToBeginMs = 0L;
        startLoadToBegin = 0L;
        beginToReady = 0L;
        startToDecodeCost = 0L;
        diskTime = 0L;
        diskFileOpenTime = 0L;
        diskGetTime = 0L;
        diskCostToLoadFailed = 0L;
        startToDisplayTime = 0L;
        requestDispatchTime = 0L;
        requestTag = null;
        loadDataTime = 0L;
        fComponentTime = 0L;
        netTimes = 0;
        netTrace = null;
        netLogResult = null;
        accelDomains = null;
        cdnCodes = null;
        cdnHost = null;
        cdnCost = 0L;
        remoteIp = null;
        decodePolicyType = "skip";
        dnsIps = null;
        mimeType = null;
        dnsDomain = null;
        connectIp = null;
        dnsTime = 0L;
        connectTime = 0L;
        tlsConnectTime = 0L;
        reuseConn = false;
        latency = 0L;
        receiveTime = 0L;
        sendTime = 0L;
        responseSize = 0L;
        waitSourceTime = 0L;
        asyncWaitSource = false;
        waitResult = 0L;
        asyncWaitResult = false;
        cacheResult = 0L;
        decodeCost = 0L;
        transformCost = 0L;
        timestamp = 0L;
        totalTime = 0L;
        lastKey = null;
        onETBReady = 0;
        isPlaceholder = false;
        cdnInfoList = null;
        webRequestInfo = null;
        isCached = false;
        isUrlRewriteFailed = false;
        sampleLevel = -1;
        sourceType = null;
        hasOrigin = false;

        isProgressive = false;
        supportsLocalWatermark = false;
        headers = null;
        error = null;
        diagnosticInfo = null;
        sampleCount = 0;
        sampleMode = 0;
        frameIndex = 0;
        isVideo = false;
        decodeCostMs = 0L;

        streamLength = 0;
        mimeKind = null;
        exceptionMessage = null;
        exception = null;
        isCrashed = false;


        endTimeMs = 0L;
        sendTimeMs = 0L;
        retryCount = 0;
        fromMemory = false;
        decodeRetry = 0;
        isStartedFromCache = false;
        isRestored = false;

        costMillis = 0L;

        hasFullResult = false;
        errorDetail = null;

        webOptions = null;

        // The offer happens after the reset and under the same lock that obtain polls with, so the
        // next thread to take this record sees the cleared values.
        synchronized (recyclePool) {
            recyclePool.offer(this);
        }
    }

    /**
     * In simple mode the result is just the buffered text plus rewriteUrl. Otherwise the output
     * and bitmap sizes follow. Example: with buffer "a" and rewriteUrl "u", simple mode gives "a,
     * url:u".
     */
    public String buildLogString(boolean simple) {
        String ret = logBuffer.toString() + ", url:" + rewriteUrl;
        if (!simple) {
            ret += ", ow:" + outWidth + ", oh:" + outHeight +
                ", dw:" + bitmapWidth + ", dh:" + bitmapHeight;
            // The network count and cdnCodes appear only when isNetTimed is set, so a load that
            // never timed its network adds nothing here.
            if (isNetTimed) ret += ", netTime:" + netTimes + ", cdnCodes:" + cdnCodes;

        }
        return ret;
    }

    /**
     * Joins, with "-", pageSn when non-empty, keySuffix when positive, and cacheKeyExtra when
     * non-empty, in that order. Example: pageSn "p1", keySuffix 3 and extra "wm" give "p1-3-wm";
     * with no pageSn they give "3-wm". If all three are absent the key stays null and is
     * recomputed on each call.
     */
    public String getCacheKey() {
      if (cacheKey != null) return cacheKey;

      if (!TextUtils.isEmpty(pageSn)) cacheKey = pageSn;

        // The length check keeps the key from starting with "-" when no earlier part was added.
        if (keySuffix > 0) {
            if (cacheKey != null && cacheKey.length() > 0) cacheKey += "-" + keySuffix;
            else cacheKey = "" + keySuffix;
        }

      if (!TextUtils.isEmpty(cacheKeyExtra)) {
          if (cacheKey != null && cacheKey.length() > 0) cacheKey += "-" + cacheKeyExtra;
          else cacheKey = cacheKeyExtra;
      }

      return cacheKey;
    }

    /**
     * Formats a one-line message headed "reach pixel count limit". It lists the bitmap, output and
     * origin sizes, the sample size, the bitmap config and transformId. A null config prints
     * "empty".
     */
    public String getPixelLimitMessage() {
        StringBuilder sb = new StringBuilder();

        sb.append("reach pixel count limit, loadId:").append(this.loadId).append(", bitmapW:").append(this.bitmapWidth)
            .append(", bitmapH:").append(bitmapHeight).append(", outW:").append(this.outWidth).append(", outH:")
            .append(this.outHeight).append(", originW:").append(this.originWidth).append(", originH:")
            .append(this.originHeight).append(", sampleSize:").append(this.sampleSize).append(", Bitmap.Config:")
            .append(this.bitmapConfig != null ? this.bitmapConfig.name() : "empty").append(", transformId:")
            .append(transformId);

        return sb.toString();
    }

    /**
     * Builds a WebRequestInfo once from rewriteUrl, passing the URL, a host-plus-path key, a
     * thumbnail bound, a quality and a watermark flag. It returns null without parsing when no
     * rewrite is needed, when an earlier attempt failed, or when webOptions carries a urlKey. Any
     * failure sets isUrlRewriteFailed so later calls return null straight away.
     */
    public WebRequestInfo getWebRequestInfo() {
        if (webRequestInfo != null) return webRequestInfo;
        if (isUrlRewriteFailed || !this.needsUrlRewrite) return null;
        if (webOptions != null && !TextUtils.isEmpty(webOptions.urlKey)) return null;

        // Defaults used when the query gives no quality or thumbnail pair, including when the
        // query is empty: no size bound and quality 100.
        int max = Integer.MAX_VALUE, quality = 100;
        boolean isWaterMark = false;

        try {
            URL url = new URL(rewriteUrl);
            String query = url.getQuery();
            if (!TextUtils.isEmpty(query)) {
                // The keyword comes from ForkOptions. When the query contains it, the watermark
                // flag is set, and the keyword and every "|" are removed before the remaining
                // parameters are checked.
                String keyword = ForkOptions.getInstance().getQualityRestoreParams();
                isWaterMark = query.contains(keyword);
                if (isWaterMark) {
                    query = query.replace(keyword, "").replace("|", "");
                }
                // Only queries that start with imageMogr2 are parsed; any other query is recorded
                // as a failed rewrite.
                if (!query.startsWith("imageMogr2")) {
                    isUrlRewriteFailed = true;
                    return null;
                }

                // After the fixed format fragments are removed, the query splits on "/" into the
                // imageMogr2 head followed by key/value pairs, read two at a time from index 1.
                // Example: "imageMogr2/quality/80/thumbnail/720x" gives quality 80 and max 720. An
                // unknown key, or a thumbnail value not ending in x, fails the rewrite. A key with
                // no value, or a non-numeric value, throws and is handled by the catch below.
                String [] list = query.replace("/format/pdic/decver/4", "")
                        .replace("/format/webp", "")
                        .replace("9999%3E", "").split("/");
                if (list.length > 1) {
                    for (int i=1; i<list.length; i+=2) {
                        String key = list[i];
                        String value = list[i+1];
                        if ("quality".equals(key)) {
                            quality = Integer.parseInt(value);
                        } else if ("thumbnail".equals(key) && value.endsWith("x")) {
                            max = Integer.parseInt(value.substring(0, value.length()-1));
                        } else {
                            isUrlRewriteFailed = true;
                            return null;
                        }

                    }
                }

            }

            // The key leaves out scheme, port and query, so URLs that differ only in those share
            // it.
            String keyHost = url.getHost()+url.getPath();
            webRequestInfo = new WebRequestInfo(rewriteUrl, keyHost, max, quality, isWaterMark);

            return webRequestInfo;
        } catch (Exception ex) {
            Logger.e("Image.BusinessOptions", "getWebImageRequestInfo throw:%s, rewriteUrl:%s", ex.toString(), rewriteUrl);
            isUrlRewriteFailed = true;
            return null;
        }
    }

    /**
     * Compared by value, but equals and hashCode cover only twelve fields. widthLimit, isWebp,
     * isJpeg, isProgressiveImage and q are left out, so options that differ only in those compare
     * equal.
     */
    public static class ImageRequestOptions {
        public final int widthLimit;
        public final int width;
        public final int quality;
        public final int height;
        public final int thumbWidth;
        public final int thumbHeight;
        public final boolean isThumbnail;
        public final boolean isCompressed;
        public final String urlKey;
        public final int sampleNum;
        public final int sampleDen;
        public final int sampleLevel;
        public final boolean isWebp;
        public final boolean isJpeg;
        public final boolean isProgressiveImage;
        public final boolean isDecodeEnabled;
        /**
         * The only mutable field, and not part of equals or hashCode.
         */
        public String q;

        public ImageRequestOptions(int widthLimit, int width, int quality, int height, int thumbWidth, int thumbHeight,
                                   boolean isThumbnail, boolean isCompressed, String urlKey, int sampleNum, int sampleDen,
                                   int sampleLevel, boolean isWebp, boolean isJpeg, boolean isProgressiveImage, boolean isDecodeEnabled) {
            this.widthLimit = widthLimit;
            this.width = width;
            this.quality = quality;
            this.height = height;
            this.thumbWidth = thumbWidth;
            this.thumbHeight = thumbHeight;
            this.isThumbnail = isThumbnail;
            this.isCompressed = isCompressed;
            this.urlKey = urlKey;
            this.sampleNum = sampleNum;
            this.sampleDen = sampleDen;
            this.sampleLevel = sampleLevel;
            this.isWebp = isWebp;
            this.isJpeg = isJpeg;
            this.isProgressiveImage = isProgressiveImage;
            this.isDecodeEnabled = isDecodeEnabled;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ImageRequestOptions)) return false;
            ImageRequestOptions _o = (ImageRequestOptions) other;
            return width == _o.width && quality == _o.quality && height == _o.height &&
                thumbWidth == _o.thumbWidth && thumbHeight == _o.thumbHeight &&
                isThumbnail == _o.isThumbnail && isCompressed == _o.isCompressed &&
                TextUtils.equals(urlKey, _o.urlKey) &&
                sampleNum == _o.sampleNum &&
                sampleDen == _o.sampleDen &&
                sampleLevel == _o.sampleLevel &&
                isDecodeEnabled == _o.isDecodeEnabled;
        }

        @Override
        public int hashCode() {
            // Folds the same twelve fields that equals compares, each step multiplying by 31, so
            // equal options always get equal hashes.
            int result = width;
            result = 31 * result + quality;
            result = 31 * result + height;
            result = 31 * result + thumbWidth;
            result = 31 * result + thumbHeight;
            result = 31 * result + (isThumbnail ? 1 : 0);
            result = 31 * result + (isCompressed ? 1 : 0);
            result = 31 * result + (urlKey != null ? urlKey.hashCode() : 0);
            result = 31 * result + sampleNum;
            result = 31 * result + sampleDen;
            result = 31 * result + sampleLevel;
            result = 31 * result + (isDecodeEnabled ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            // Prints only the hash code, so equal options print the same text, but unequal options
            // can still print the same text when their hashes collide.
            return hashCode() + "";
        }
    }

    /**
     * Plain data holder for entries of cdnInfoList, with public mutable fields.
     */
    static public class CdnInfo {
        public String host;
        public String cdnName;
        public String cdnIp;
        public String cdnNode;
        public long dnsNs;
        public long dnsTime;
        public long connectTime;
        public long sendTime;
        public long receiveTime;
    }

    @Override
    public String toString() {
        // Multi-line dump of many fields under short labels. Newlines separate groups: timings,
        // then network and wait values, then view, decode and bitmap sizes, then cache, disk and
        // decode flags. The URLs and cache file path each get their own line, and a null
        // bitmapConfig prints "empty".
        return "{loadId:" + loadId + ", pageSN:" + pageSn + ", total:" + totalTime +
            ", resource:" + resourceName +
            ", iFormat:" + imageFormat +
            ", beginTimes:" + beginTimes +
            ", decode:" + decodeCost +
            ", ts:" + timestamp +
            ", transform:" + transformCost +
            ", sLToBegin:" + startLoadToBegin +
            ", bToSReady:" + beginToReady +
            ", stdc:" + startToDecodeCost +
            ", dCToLFailed:" + diskCostToLoadFailed +
            ", stds:" + startToDisplayTime +

            ",\nnetTimes:" + netTimes +
            ", requestDispatch:" + requestDispatchTime +
            ", loadData:" + loadDataTime +
            ", fComponent:" + fComponentTime +
            ", cdnCost:" + cdnCost +
            ", cMCodes:" + cdnCodes +
            ", aUDomains:" + accelDomains +
            ", dPType:" + decodePolicyType +
            ", reuseConn:" + reuseConn +
            ", dns:" + dnsTime +
            ", connect:" + connectTime +
            ", tlsConnect:" + tlsConnectTime +
            ", latency:" + latency +
            ", receive:" + receiveTime +
            ", netLR:" + netLogResult +
            ", dnsIps:" + dnsIps +

            ", wSource:" + waitSourceTime +
            ", aWSource:" + asyncWaitSource +
            ", wResult:" + waitResult +
            ", aWResult:" + asyncWaitResult +
            ", cResult:" + cacheResult +

            ",\nvWidth:" + viewWidth +
            ", vHeight:" + viewHeight +
            ", outWidth:" + outWidth +
            ", outHeight:" + outHeight +
            ", decodeWidth:" + decodeWidth +
            ", decodeHeight:" + decodeHeight +
            ", oWidth:" + originWidth +
            ", oHeight:" + originHeight +
            ", sSize:" + sampleSize +
            ", bConfig:" + (bitmapConfig != null ? bitmapConfig.name() : "empty") +
            ", dWidth:" + bitmapWidth +
            ", dHeight:" + bitmapHeight +
            ", dBSize:" + bitmapByteSize +

            ",\ncombine:" + combine +
            ", bDCStrategy:" + bDiskCacheStrategy +
            ", rDCStrategy:" + rDiskCacheStrategy +
            ", dDType:" + diskDecodeType +
            ", cFSize:" + fileSize +
            ", isRLAndDecode:" + isRlAndDecode +
            ", rLAndDResult:" + rlAndDecodeResult +
            ", isCDCache:" + isCDCache +
            ", fCount:" + fileCount +
            ", disk:" + diskTime +
            ", dFOpen:" + diskFileOpenTime +
            ", diskGet:" + diskGetTime +
            ", fDTimes:" + fetchDecodeTimes +
            ",\ndOnly:" + decodeOnly +
            ", supportLocalWatermark:" + supportsLocalWatermark +
            ", tId:" + transformId +
            ", disableDownSampler:" + disableDownSampler +
            ", createType:" + createType +
            ", responseSize:" + responseSize +
            ", onETBReady:" + onETBReady +

            ",\noriginUrl:" + originUrl +
            ",\nrewriteUrl:" + rewriteUrl +
            ",\ncacheFilePath:" + cacheFilePath +
            '}';
    }

}
