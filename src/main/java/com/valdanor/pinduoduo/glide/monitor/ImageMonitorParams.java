package com.valdanor.pinduoduo.glide.monitor;

import android.text.TextUtils;

import com.bumptech.glide.load.b.b_2;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.config.ImageFlowControl;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;
import com.valdanor.pinduoduo.glide.util.CacheSourceResolver;
import com.valdanor.pinduoduo.glide.util.TitanConfig;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.HashMap;
import java.util.Map;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;

/**
 * Flattens one load's options into the tag, string and long maps a monitor report is built from;
 * each getter builds a fresh map on every call.
 */
public class ImageMonitorParams {

    /**
     * Stands in for any null value so every tag key is always present in the report.
     */
    private static final String VALUE_EMPTY = "empty";

    private final b_2 businessOptions;
    private String result;
    private int screenWidthPixels;
    private int screenHeightPixels;

    public ImageMonitorParams(b_2 businessOptions) {
        this.businessOptions = businessOptions;
    }

    private String downloadOnlyDesc() {
        return businessOptions.k_3 ? "true" : "false";
    }

    private String getBusinessDiskCacheStrategy() {
        return businessOptions.ag != null ? businessOptions.ag.getTypeName() : VALUE_EMPTY;
    }

    private String getImageFormat() {
        String format = businessOptions.ad;
        return format != null ? format : VALUE_EMPTY;
    }

    private String getRealDiskCacheStrategy() {
        return businessOptions.ah != null ? businessOptions.ah.getTypeName() : VALUE_EMPTY;
    }

    private String getRequestBeginTimes() {
        return "" + businessOptions.E;
    }

    private String getRequestUrl() {
        return businessOptions.aD;
    }

    /**
     * Falls back to the second size field when the first is zero or negative, so a load with no
     * recorded primary size still reports one.
     */
    private long getResourceSize() {
        long resourceSize = businessOptions.aS;
        if (resourceSize <= 0) {
            resourceSize = businessOptions.Z;
        }
        return resourceSize;
    }

    private String getResourceType() {
        return businessOptions.ab != null ? businessOptions.ab : VALUE_EMPTY;
    }

    /**
     * Buckets the load id: 0 to 149 is "launch", 150 to 299 is "close_launch", anything else,
     * including negative ids, is "normal". For example, id 149 gives "launch" and id 150 gives
     * "close_launch".
     */
    private String stageDesc() {
        long loadId = businessOptions.e;
        if (loadId >= 0 && loadId < 150) {
            return "launch";
        }

        if (loadId >= 150 && loadId < 300) {
            return "close_launch";
        }

        return "normal";
    }

    /**
     * Returns false if any timing field is negative, so callers can drop a record whose stages
     * were never all filled in. The CDN cost and network timings are not checked here.
     */
    public boolean checkValid() {
        boolean result = businessOptions.F >= 0;
        result = result && businessOptions.am >= 0;
        result = result && businessOptions.an >= 0;
        result = result && businessOptions.ao >= 0;
        result = result && businessOptions.as >= 0;
        result = result && businessOptions.at >= 0;
        result = result && businessOptions.aw >= 0;
        result = result && businessOptions.ax >= 0;
        result = result && businessOptions.aT >= 0;
        result = result && businessOptions.aV >= 0;
        result = result && businessOptions.aq >= 0;
        result = result && businessOptions.ar >= 0;
        result = result && businessOptions.ap >= 0;
        result = result && businessOptions.aY >= 0;
        result = result && businessOptions.aZ >= 0;
        result = result && businessOptions.ba >= 0;
        result = result && businessOptions.bb >= 0;
        return result;
    }

    public b_2 getBusinessOptions() {
        return businessOptions;
    }

    /**
     * Network timings are added only when a request URL is present, so loads served from cache do
     * not report zeroed network stages.
     */
    public Map<String, Long> getLongMap() {
        Map<String, Long> longs = new HashMap<>(64);
        b_2 options = businessOptions;

        safeMapPut(longs, "a_requestBeginTimes", (long) options.E);
        // The interval since the previous begin only means something once the request has begun
        // more than once.
        if (options.E > 1) {
            safeMapPut(longs, "a_beginInterval", options.F);
        }
        safeMapPut(longs, "a_startLoadToBegin", options.am);
        safeMapPut(longs, "a_beginToSizeReady", options.an);
        safeMapPut(longs, "a_submitToDecodeFromCache", options.ao);
        safeMapPut(longs, "a_decodeFromCacheToOnLoadFailed", options.as);
        safeMapPut(longs, "a_submitToDecodeFromSource", options.at);
        safeMapPut(longs, "a_loadData", options.aw);
        safeMapPut(longs, "a_cdnCost", options.aE);
        safeMapPut(longs, "a_findComponent", options.ax);
        safeMapPut(longs, "a_writeSource", options.aT);
        safeMapPut(longs, "a_writeResult", options.aV);
        safeMapPut(longs, "a_diskFirstOpen", options.aq);
        safeMapPut(longs, "a_diskGet", options.ar);
        safeMapPut(longs, "loadId", options.e);
        safeMapPut(longs, "diskIo", options.ap);
        safeMapPut(longs, "decode", options.aY);
        safeMapPut(longs, "transform", options.aZ);
        safeMapPut(longs, "threadSwitch", options.ba);
        safeMapPut(longs, "total", options.bb);

        if (!TextUtils.isEmpty(getRequestUrl())) {
            safeMapPut(longs, "dns", options.aL);
            safeMapPut(longs, "connect", options.aM);
            safeMapPut(longs, "tlsConnect", options.aN);
            safeMapPut(longs, "latency", options.aP);
            safeMapPut(longs, "receive", options.aQ);
            safeMapPut(longs, "a_responseCode", options.aR);
            safeMapPut(longs, "a_netTimes", (long) options.ay);

            safeMapPut(longs, "request_dispatch", options.au);
        }

        if (options.ae >= 1) {
            safeMapPut(longs, "frameCount", (long) options.ae);
        }

        safeMapPut(longs, "resourceSize", getResourceSize());
        safeMapPut(longs, "originWidth", (long) options.Q);
        safeMapPut(longs, "originHeight", (long) options.R);
        // Quality values are reported only when they differ, so the map carries them just for
        // loads where a changed quality was applied.
        if (options.s != options.t) {
            safeMapPut(longs, "oldQuality", (long) options.s);
            safeMapPut(longs, "expQuality", (long) options.t);
        }

        // The failure code is paired with the failure message: it is added only when that message
        // is non-empty, matching the string map.
        if (!TextUtils.isEmpty(options.ai)) {
            safeMapPut(longs, "a_pdicFailedCode", (long) options.aj);
        }

        if (options.b > 0) {
            safeMapPut(longs, "a_bizId", options.b);
        }

        safeMapPut(longs, "a_cacheKeyWidth", (long) options.H);
        safeMapPut(longs, "a_cacheKeyHeight", (long) options.I);
        safeMapPut(longs, "a_sampleSize", (long) options.T);
        safeMapPut(longs, "a_decodeWidth", (long) options.L);
        safeMapPut(longs, "a_decodeHeight", (long) options.M);
        safeMapPut(longs, "a_displayWidth", (long) options.N);
        safeMapPut(longs, "a_displayHeight", (long) options.O);
        safeMapPut(longs, "a_viewWidth", (long) options.J);
        safeMapPut(longs, "a_viewHeight", (long) options.K);
        // The multiplier threshold is reported only when this image reaches it, so its presence
        // marks an oversized image.
        if(isReachScreenWidthLimitTimes()){
            safeMapPut(longs, "a_screenWidthTimes", (long) GlideOptimizeParams.getInstance().getScreenWidthTimes());
        }
        if(isReachViewWidthLimitTimes()){
            safeMapPut(longs, "a_viewWidthTimes", (long) GlideOptimizeParams.getInstance().getViewWidthTimes());
        }
        if(options.be >= 1){
            safeMapPut(longs, "a_onExceptionTimes", (long) options.be);
        }
        if(options.bc > 0L){
            safeMapPut(longs, "a_firstFrameTime", options.bc);
        }
        // Main-thread cost is derived from two fields and is reported only when the first is
        // positive.
        if(options.C > 0){
            safeMapPut(longs, "a_mainThreadCost", com.bumptech.glide.h.e.f(options.C,options.B));
        }

        if (options.bu  > 0){
            safeMapPut(longs, "a_sr_cost", options.bu);
        }
        return longs;
    }

    public String getResult() {
        return result!= null ? result : VALUE_EMPTY;
    }

    /**
     * Several keys are added even when their value may be null; whether such an entry is stored
     * depends on the safeMapPut helper.
     */
    public Map<String, String> getStrMap() {
        Map<String, String> strs = new HashMap<>(16);
        b_2 options = businessOptions;
        if (options.z != null) {
            safeMapPut(strs, "originUrl", options.z);
        }

        safeMapPut(strs, "rewriteUrl", options.A);
        if (options.aD != null) {
            safeMapPut(strs, "requestUrl", options.aD);
            safeMapPut(strs, "a_dnsParseType", options.aG);
        }
        if (!TextUtils.isEmpty(options.ak)) {
            safeMapPut(strs, "transformId", options.ak);
        }
        if (!TextUtils.isEmpty(options.aI)) {
            safeMapPut(strs, "protocol", options.aI);
        }

        if (options.q != null) {
            safeMapPut(strs, "pageSN", options.q);
        }
        if (!TextUtils.isEmpty(options.bN())) {
            safeMapPut(strs, "a_bizInfo", options.bN());
        }

        safeMapPut(strs, "a_resourceType", getResourceType());
        // This flag is added only as "true" and is left out otherwise, so a consumer must read a
        // missing key as false.
        if (ImageMonitorState.isReady()) {
            safeMapPut(strs, "a_isPNetBad", "true");
        }
        safeMapPut(strs, "a_isReloadDecode", String.valueOf(options.g));
        safeMapPut(strs, "a_reloadDecodeResult", String.valueOf(options.h));
        safeMapPut(strs, "a_asyncWriteSource", String.valueOf(options.aU));
        safeMapPut(strs, "a_asyncWriteResult", String.valueOf(options.aW));
        safeMapPut(strs, "a_isSupportLocal", String.valueOf(options.bE));
        if (businessOptions.bG != null) {
            safeMapPut(strs, "a_fallbackException", businessOptions.bG.toString());
        }
        if (!TextUtils.isEmpty(options.az)) {
            safeMapPut(strs, "a_netLibrary", options.az);
        }
        if (!TextUtils.isEmpty(options.aA)) {
            safeMapPut(strs, "a_netLibraryReason", options.aA);
        }
        if (!TextUtils.isEmpty(options.aH)) {
            safeMapPut(strs, "a_dnsIps", options.aH);
        }
        safeMapPut(strs, "reuseConn", String.valueOf(options.aO));
        if (!TextUtils.isEmpty(options.aB)) {
            safeMapPut(strs, "a_allUsedDomains", options.aB);
        }
        if (!TextUtils.isEmpty(options.aC)) {
            safeMapPut(strs, "a_cdnMonitorCodes", options.aC);
        }
        if (!TextUtils.isEmpty(options.aF)) {
            safeMapPut(strs, "a_remoteIp", options.aF);
        }
        if (!TextUtils.isEmpty(options.aJ)) {
            safeMapPut(strs, "a_connectE", options.aJ);
        }
        if (!TextUtils.isEmpty(options.aK)) {
            safeMapPut(strs, "a_callE", options.aK);
        }
        if (!TextUtils.isEmpty(options.ai)) {
            safeMapPut(strs, "a_pdicFailedM", options.ai);
            safeMapPut(strs, "a_pdicFailedUrl", options.A);
        }
        if (!TextUtils.isEmpty(options.bd)) {
            safeMapPut(strs, "a_finallyFailedE", options.bd);
        }
        if (options.c != null) {
            safeMapPut(strs, "a_businessType", options.c);
        }

        if (ImageFlowControl.getInstance().isCloseDecode()) {
            safeMapPut(strs, "a_isUseGifLib", String.valueOf(
                    BusinessProxy.checkPlugin(NewBaseApplication.getContext(), "giflib")));
        }
        safeMapPut(strs, "a_tryRelationCache", String.valueOf(options.bC));
        safeMapPut(strs, "a_hitRelationCache", String.valueOf(options.bD));
        safeMapPut(strs, "a_relationCacheUrl", options.bB);
        safeMapPut(strs, "a_ipStack", String.valueOf(options.bk));
        safeMapPut(strs, "a_cdnCacheStatus", options.av);
        safeMapPut(strs, "h3Url", options.bH);
        safeMapPut(strs, "a_callbackTiming", String.valueOf(options.bI));
        safeMapPut(strs, "loadThumbnailResult", options.bl);

        // Extra entries are merged last but before the disk cache dir type, so they can overwrite
        // any earlier key except that one. Any exception thrown while copying them is swallowed so
        // the rest of the report still goes out.
        try {
            if (options.bF != null) {
                strs.putAll(options.bF);
            }
        } catch (Exception ignore) {
        }
        safeMapPut(strs, "a_diskCacheDirType", String.valueOf(options.af));
        return strs;
    }

    /**
     * Tag values stay low in cardinality: fixed fallbacks, resolved source types and the stage
     * bucket rather than raw values.
     */
    public Map<String, String> getTagsMap() {
        Map<String, String> tags = new HashMap<>(8);
        b_2 options = businessOptions;
        safeMapPut(tags, "sourceType", CacheSourceResolver.resolve(options.ab));
        safeMapPut(tags, "imageFormat", getImageFormat());
        safeMapPut(tags, "result", getResult());

        // The host is taken from the original URL only when the flag also required by the
        // size-limit checks is set.
        if (options.u) {
            safeMapPut(tags, "domain", UrlUtil.getHost(options.z));
        }

        safeMapPut(tags, "a_diskCacheType", getBusinessDiskCacheStrategy());
        safeMapPut(tags, "a_realDiskCacheType", getRealDiskCacheStrategy());
        safeMapPut(tags, "a_downloadOnly", downloadOnlyDesc());
        safeMapPut(tags, "a_process", TitanConfig.getTitanConfig());
        safeMapPut(tags, "a_stage", stageDesc());
        safeMapPut(tags, "a_beginTimes", getRequestBeginTimes());

        return tags;
    }

    /**
     * Uses integer division, so a display height of 2999 on a 1000-pixel screen gives 2 and does
     * not reach a threshold of 3. It compares against the screen width multiplier. A zero size
     * returns false, which also guards the division.
     */
    public boolean isReachScreeHeightLimitTimes(){
        if(screenHeightPixels == 0 || businessOptions.O == 0){
            return false;
        }

        if(!businessOptions.u){
            return false;
        }

        return businessOptions.O / screenHeightPixels >= GlideOptimizeParams.getInstance().getScreenWidthTimes();
    }



    /**
     * Integer division by the screen width, which defaults to 0 until it is set; the zero check
     * then makes this return false.
     */
    public boolean isReachScreenWidthLimitTimes(){

        if(screenWidthPixels == 0 || businessOptions.N == 0){
            return false;
        }

        if(!businessOptions.u){
            return false;
        }

        return businessOptions.N / screenWidthPixels >= GlideOptimizeParams.getInstance().getScreenWidthTimes();
    }


    /**
     * Compares the display height to the view height against the view width multiplier, using
     * integer division and treating zero sizes as not reached.
     */
    public boolean isReachViewHeightLimitTimes(){

        if(businessOptions.O == 0 || businessOptions.K == 0){
            return false;
        }

        if(!businessOptions.u){
            return false;
        }

        return businessOptions.O / businessOptions.K >= GlideOptimizeParams.getInstance().getViewWidthTimes();
    }



    /**
     * For example, a display width of 900 in a 300-pixel view gives 3, which reaches a threshold
     * of 3.
     */
    public boolean isReachViewWidthLimitTimes(){
        if(businessOptions.N == 0 || businessOptions.J == 0){
            return false;
        }

        if(!businessOptions.u){
            return false;
        }

        return businessOptions.N / businessOptions.J >= GlideOptimizeParams.getInstance().getViewWidthTimes();
    }


    public void setResult(String result) {
        this.result = result;
    }

    public void setScreenWidthPixels(int screenWidthPixels) {
        this.screenWidthPixels = screenWidthPixels;
    }

    public void setScreenHeightPixels(int screenHeightPixels) {
        this.screenHeightPixels = screenHeightPixels;
    }

    /**
     * Builds all three maps again on every call, so logging this object costs as much as building
     * the report.
     */
    @Override
    public String toString() {
        return "ImageMonitorParams tagsMap:" + getTagsMap().toString()
                + ", strMap:" + getStrMap().toString()
                + ", longMap:" + getLongMap().toString();
    }
}
