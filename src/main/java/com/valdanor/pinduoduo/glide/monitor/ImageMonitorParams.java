/*
 * Turns one StringCallback of load measurements into three report maps: numeric values, strings,
 * and tags. The caller fills in extra context first. setResult supplies the result tag, and
 * setScreenWidthPixels/setScreenHeightPixels supply the screen size used by the screen-ratio
 * checks. Each map builder reads the callback's fields at the moment it runs, so maps built at
 * different times can differ. checkValid lets a caller reject records whose measured durations
 * went negative before reporting. The ratio checks compare display size against screen or view
 * size using configured thresholds from GlideOptimizeParams.
 */
package com.valdanor.pinduoduo.glide.monitor;

import android.text.TextUtils;

import com.bumptech.glide.fork.ForkUtil;
import com.bumptech.glide.load.callback.StringCallback;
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

public class ImageMonitorParams {

    /**
     * Substituted by the getters below whenever the underlying option is null, so those tags and
     * strings carry "empty" rather than null.
     */
    private static final String VALUE_EMPTY = "empty";

    private final StringCallback businessOptions;
    /**
     * Reported as the result tag; reads "empty" until setResult is called.
     */
    private String result;
    /**
     * Zero means the caller never supplied a size, which makes the matching screen-ratio check
     * return false.
     */
    private int screenWidthPixels;
    private int screenHeightPixels;

    public ImageMonitorParams(StringCallback businessOptions) {
        this.businessOptions = businessOptions;
    }

    private String downloadOnlyDesc() {
        return businessOptions.downloadOnly ? "true" : "false";
    }

    private String getBusinessDiskCacheStrategy() {
        return businessOptions.businessDiskCacheStrategy != null ? businessOptions.businessDiskCacheStrategy.name() : VALUE_EMPTY;
    }

    private String getImageFormat() {
        String format = businessOptions.imageFormat;
        return format != null ? format : VALUE_EMPTY;
    }

    private String getRealDiskCacheStrategy() {
        return businessOptions.realDiskCacheStrategy != null ? businessOptions.realDiskCacheStrategy.name() : VALUE_EMPTY;
    }

    private String getRequestBeginTimes() {
        return "" + businessOptions.requestBeginTimes;
    }

    private String getRequestUrl() {
        return businessOptions.requestUrl;
    }

    private long getResourceSize() {
        long resourceSize = businessOptions.resourceSize;
        // Falls back to sourceSize when resourceSize is zero or negative. For example,
        // resourceSize 0 and sourceSize 2048 reports 2048.
        if (resourceSize <= 0) {
            resourceSize = businessOptions.sourceSize;
        }
        return resourceSize;
    }

    private String getResourceType() {
        return businessOptions.resourceType != null ? businessOptions.resourceType : VALUE_EMPTY;
    }

    private String stageDesc() {
        long loadId = businessOptions.loadId;
        // Buckets by loadId: 0–149 is launch, 150–299 is close_launch, and anything else,
        // including negative ids, is normal. For example, 149 is launch and 150 is close_launch.
        if (loadId >= 0 && loadId < 150) {
            return "launch";
        }

        if (loadId >= 150 && loadId < 300) {
            return "close_launch";
        }

        return "normal";
    }

    /**
     * True only if all seventeen listed durations are zero or positive; a single negative value
     * such as totalCost -1 makes it false. cdnCost, the network phase costs and firstFrameTime are
     * not checked.
     */
    public boolean checkValid() {
        boolean result = businessOptions.beginInterval >= 0;
        result = result && businessOptions.startLoadToBegin >= 0;
        result = result && businessOptions.beginToSizeReady >= 0;
        result = result && businessOptions.submitToDecodeFromCache >= 0;
        result = result && businessOptions.decodeFromCacheToOnLoadFailed >= 0;
        result = result && businessOptions.submitToDecodeFromSource >= 0;
        result = result && businessOptions.loadDataCost >= 0;
        result = result && businessOptions.findComponentCost >= 0;
        result = result && businessOptions.writeSourceCost >= 0;
        result = result && businessOptions.writeResultCost >= 0;
        result = result && businessOptions.diskFirstOpenCost >= 0;
        result = result && businessOptions.diskGetCost >= 0;
        result = result && businessOptions.diskIoCost >= 0;
        result = result && businessOptions.decodeCost >= 0;
        result = result && businessOptions.transformCost >= 0;
        result = result && businessOptions.threadSwitchCost >= 0;
        result = result && businessOptions.totalCost >= 0;
        return result;
    }

    public StringCallback getBusinessOptions() {
        return businessOptions;
    }

    /**
     * Several keys below are added only under conditions, so consumers of this map must tolerate
     * absent keys.
     */
    public Map<String, Long> getLongMap() {
        Map<String, Long> longs = new HashMap<>(64);
        StringCallback options = businessOptions;

        safeMapPut(longs, "a_requestBeginTimes", (long) options.requestBeginTimes);
        // beginInterval is reported only when the request began two or more times.
        if (options.requestBeginTimes > 1) {
            safeMapPut(longs, "a_beginInterval", options.beginInterval);
        }
        safeMapPut(longs, "a_startLoadToBegin", options.startLoadToBegin);
        safeMapPut(longs, "a_beginToSizeReady", options.beginToSizeReady);
        safeMapPut(longs, "a_submitToDecodeFromCache", options.submitToDecodeFromCache);
        safeMapPut(longs, "a_decodeFromCacheToOnLoadFailed", options.decodeFromCacheToOnLoadFailed);
        safeMapPut(longs, "a_submitToDecodeFromSource", options.submitToDecodeFromSource);
        safeMapPut(longs, "a_loadData", options.loadDataCost);
        safeMapPut(longs, "a_cdnCost", options.cdnCost);
        safeMapPut(longs, "a_findComponent", options.findComponentCost);
        safeMapPut(longs, "a_writeSource", options.writeSourceCost);
        safeMapPut(longs, "a_writeResult", options.writeResultCost);
        safeMapPut(longs, "a_diskFirstOpen", options.diskFirstOpenCost);
        safeMapPut(longs, "a_diskGet", options.diskGetCost);
        safeMapPut(longs, "loadId", options.loadId);
        safeMapPut(longs, "diskIo", options.diskIoCost);
        safeMapPut(longs, "decode", options.decodeCost);
        safeMapPut(longs, "transform", options.transformCost);
        safeMapPut(longs, "threadSwitch", options.threadSwitchCost);
        safeMapPut(longs, "total", options.totalCost);

        // Network phase timings are added only for a non-empty requestUrl. getStrMap tests
        // requestUrl only for null, so an empty URL adds requestUrl there but none of these keys.
        if (!TextUtils.isEmpty(getRequestUrl())) {
            safeMapPut(longs, "dns", options.dnsCost);
            safeMapPut(longs, "connect", options.connectCost);
            safeMapPut(longs, "tlsConnect", options.tlsConnectCost);
            safeMapPut(longs, "latency", options.latency);
            safeMapPut(longs, "receive", options.receiveCost);
            safeMapPut(longs, "a_responseCode", options.responseCode);
            safeMapPut(longs, "a_netTimes", (long) options.netTimes);

            safeMapPut(longs, "request_dispatch", options.requestDispatchCost);
        }

        if (options.frameCount >= 1) {
            safeMapPut(longs, "frameCount", (long) options.frameCount);
        }

        safeMapPut(longs, "resourceSize", getResourceSize());
        safeMapPut(longs, "originWidth", (long) options.originWidth);
        safeMapPut(longs, "originHeight", (long) options.originHeight);
        // The quality pair appears only when the two differ. For example, origin 80 and experiment
        // 60 emits both keys, while equal values emit neither.
        if (options.originQuality != options.experimentQuality) {
            safeMapPut(longs, "oldQuality", (long) options.originQuality);
            safeMapPut(longs, "expQuality", (long) options.experimentQuality);
        }

        // The failure code is gated on the same non-empty message that adds a_pdicFailedM and
        // a_pdicFailedUrl in getStrMap.
        if (!TextUtils.isEmpty(options.pdicFailedMessage)) {
            safeMapPut(longs, "a_pdicFailedCode", (long) options.pdicFailedCode);
        }

        if (options.bizId > 0) {
            safeMapPut(longs, "a_bizId", options.bizId);
        }

        safeMapPut(longs, "a_cacheKeyWidth", (long) options.cacheKeyWidth);
        safeMapPut(longs, "a_cacheKeyHeight", (long) options.cacheKeyHeight);
        safeMapPut(longs, "a_sampleSize", (long) options.sampleSize);
        safeMapPut(longs, "a_decodeWidth", (long) options.decodeWidth);
        safeMapPut(longs, "a_decodeHeight", (long) options.decodeHeight);
        safeMapPut(longs, "a_displayWidth", (long) options.displayWidth);
        safeMapPut(longs, "a_displayHeight", (long) options.displayHeight);
        safeMapPut(longs, "a_viewWidth", (long) options.viewWidth);
        safeMapPut(longs, "a_viewHeight", (long) options.viewHeight);
        // Needs setScreenWidthPixels first; while the width is 0 the check is false and the key is
        // skipped. The value reported is the configured threshold, not the measured ratio.
        if(isReachScreenWidthLimitTimes()){
            safeMapPut(longs, "a_screenWidthTimes", (long) GlideOptimizeParams.getInstance().getScreenWidthTimes());
        }
        // Like the screen key, this reports the configured view threshold rather than the actual
        // display/view ratio.
        if(isReachViewWidthLimitTimes()){
            safeMapPut(longs, "a_viewWidthTimes", (long) GlideOptimizeParams.getInstance().getViewWidthTimes());
        }
        if(options.exceptionTimes >= 1){
            safeMapPut(longs, "a_onExceptionTimes", (long) options.exceptionTimes);
        }
        if(options.firstFrameTime > 0L){
            safeMapPut(longs, "a_firstFrameTime", options.firstFrameTime);
        }
        if(options.intoTime > 0){
            // Computed by ForkUtil.getElapsedMillis from intoTime and startTime, only when
            // intoTime is positive.
            safeMapPut(longs, "a_mainThreadCost", ForkUtil.getElapsedMillis(options.intoTime, options.startTime));
        }

        if (options.superResolutionCost  > 0){
            safeMapPut(longs, "a_sr_cost", options.superResolutionCost);
        }
        return longs;
    }

    public String getResult() {
        return result!= null ? result : VALUE_EMPTY;
    }

    public Map<String, String> getStrMap() {
        Map<String, String> strs = new HashMap<>(16);
        StringCallback options = businessOptions;
        if (options.originUrl != null) {
            safeMapPut(strs, "originUrl", options.originUrl);
        }

        safeMapPut(strs, "rewriteUrl", options.url);
        // dnsParseType is paired with requestUrl, so both appear only when requestUrl is non-null.
        if (options.requestUrl != null) {
            safeMapPut(strs, "requestUrl", options.requestUrl);
            safeMapPut(strs, "a_dnsParseType", options.dnsParseType);
        }
        if (!TextUtils.isEmpty(options.transformId)) {
            safeMapPut(strs, "transformId", options.transformId);
        }
        if (!TextUtils.isEmpty(options.protocol)) {
            safeMapPut(strs, "protocol", options.protocol);
        }

        if (options.pageSn != null) {
            safeMapPut(strs, "pageSN", options.pageSn);
        }
        if (!TextUtils.isEmpty(options.getBizInfo())) {
            safeMapPut(strs, "a_bizInfo", options.getBizInfo());
        }

        safeMapPut(strs, "a_resourceType", getResourceType());
        // When the state is ready the key is "true"; otherwise it is absent rather than "false".
        if (ImageMonitorState.isReady()) {
            safeMapPut(strs, "a_isPNetBad", "true");
        }
        safeMapPut(strs, "a_isReloadDecode", String.valueOf(options.reloadDecode));
        safeMapPut(strs, "a_reloadDecodeResult", String.valueOf(options.reloadDecodeResult));
        safeMapPut(strs, "a_asyncWriteSource", String.valueOf(options.asyncWriteSource));
        safeMapPut(strs, "a_asyncWriteResult", String.valueOf(options.asyncWriteResult));
        safeMapPut(strs, "a_isSupportLocal", String.valueOf(options.localWatermark));
        if (businessOptions.fallbackException != null) {
            safeMapPut(strs, "a_fallbackException", businessOptions.fallbackException.toString());
        }
        if (!TextUtils.isEmpty(options.netLibrary)) {
            safeMapPut(strs, "a_netLibrary", options.netLibrary);
        }
        if (!TextUtils.isEmpty(options.netLibraryReason)) {
            safeMapPut(strs, "a_netLibraryReason", options.netLibraryReason);
        }
        if (!TextUtils.isEmpty(options.dnsIps)) {
            safeMapPut(strs, "a_dnsIps", options.dnsIps);
        }
        safeMapPut(strs, "reuseConn", String.valueOf(options.reuseConnection));
        if (!TextUtils.isEmpty(options.allUsedDomains)) {
            safeMapPut(strs, "a_allUsedDomains", options.allUsedDomains);
        }
        if (!TextUtils.isEmpty(options.cdnMonitorCodes)) {
            safeMapPut(strs, "a_cdnMonitorCodes", options.cdnMonitorCodes);
        }
        if (!TextUtils.isEmpty(options.remoteIp)) {
            safeMapPut(strs, "a_remoteIp", options.remoteIp);
        }
        if (!TextUtils.isEmpty(options.connectException)) {
            safeMapPut(strs, "a_connectE", options.connectException);
        }
        if (!TextUtils.isEmpty(options.callException)) {
            safeMapPut(strs, "a_callE", options.callException);
        }
        if (!TextUtils.isEmpty(options.pdicFailedMessage)) {
            safeMapPut(strs, "a_pdicFailedM", options.pdicFailedMessage);
            safeMapPut(strs, "a_pdicFailedUrl", options.url);
        }
        if (!TextUtils.isEmpty(options.finallyFailedException)) {
            safeMapPut(strs, "a_finallyFailedE", options.finallyFailedException);
        }
        if (options.businessType != null) {
            safeMapPut(strs, "a_businessType", options.businessType);
        }

        // The giflib plugin lookup runs only while flow control reports decoding closed.
        if (ImageFlowControl.getInstance().isCloseDecode()) {
            safeMapPut(strs, "a_isUseGifLib", String.valueOf(
                    BusinessProxy.checkPlugin(NewBaseApplication.getContext(), "giflib")));
        }
        safeMapPut(strs, "a_tryRelationCache", String.valueOf(options.triedRelationCache));
        safeMapPut(strs, "a_hitRelationCache", String.valueOf(options.hitRelationCache));
        safeMapPut(strs, "a_relationCacheUrl", options.relationCacheUrl);
        safeMapPut(strs, "a_ipStack", String.valueOf(options.ipStack));
        safeMapPut(strs, "a_cdnCacheStatus", options.cdnCacheStatus);
        safeMapPut(strs, "h3Url", options.h3Url);
        safeMapPut(strs, "a_callbackTiming", String.valueOf(options.callbackTiming));
        safeMapPut(strs, "loadThumbnailResult", options.loadThumbnailResult);

        // extraReport entries are merged after the fixed keys, so they replace any earlier key
        // with the same name, though not a_diskCacheDirType, which is written afterwards. Any
        // exception from the merge is swallowed and building continues.
        try {
            if (options.extraReport != null) {
                strs.putAll(options.extraReport);
            }
        } catch (Exception ignore) {
        }
        safeMapPut(strs, "a_diskCacheDirType", String.valueOf(options.diskCacheDirType));
        return strs;
    }

    /**
     * The result tag depends on setResult having been called; otherwise it reads "empty". The
     * domain tag is added only for http loads and comes from originUrl's host.
     */
    public Map<String, String> getTagsMap() {
        Map<String, String> tags = new HashMap<>(8);
        StringCallback options = businessOptions;
        safeMapPut(tags, "sourceType", CacheSourceResolver.resolve(options.resourceType));
        safeMapPut(tags, "imageFormat", getImageFormat());
        safeMapPut(tags, "result", getResult());

        if (options.httpUrl) {
            safeMapPut(tags, "domain", UrlUtil.getHost(options.originUrl));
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
     * Integer division truncates the ratio, so 2160/1080 gives 2 but 2000/1080 gives 1. The ratio
     * is compared against getScreenWidthTimes, the same threshold the width check uses. Zero sizes
     * and non-http loads return false first, which also avoids dividing by zero.
     */
    public boolean isReachScreeHeightLimitTimes(){
        if(screenHeightPixels == 0 || businessOptions.displayHeight == 0){
            return false;
        }

        if(!businessOptions.httpUrl){
            return false;
        }

        return businessOptions.displayHeight / screenHeightPixels >= GlideOptimizeParams.getInstance().getScreenWidthTimes();
    }



    /**
     * For example, display width 3240 on a 1080 screen gives 3, which is true when the configured
     * threshold is 3 or less. A zero screen width, meaning it was never set, returns false.
     */
    public boolean isReachScreenWidthLimitTimes(){

        if(screenWidthPixels == 0 || businessOptions.displayWidth == 0){
            return false;
        }

        if(!businessOptions.httpUrl){
            return false;
        }

        return businessOptions.displayWidth / screenWidthPixels >= GlideOptimizeParams.getInstance().getScreenWidthTimes();
    }


    /**
     * Integer ratio of display height to view height, compared against getViewWidthTimes. The zero
     * guard keeps the division from running on an unmeasured view.
     */
    public boolean isReachViewHeightLimitTimes(){

        if(businessOptions.displayHeight == 0 || businessOptions.viewHeight == 0){
            return false;
        }

        if(!businessOptions.httpUrl){
            return false;
        }

        return businessOptions.displayHeight / businessOptions.viewHeight >= GlideOptimizeParams.getInstance().getViewWidthTimes();
    }



    /**
     * For example, display width 900 in a 300-wide view gives 3, and 899 gives 2 because the
     * division truncates. Zero sizes and non-http loads return false.
     */
    public boolean isReachViewWidthLimitTimes(){
        if(businessOptions.displayWidth == 0 || businessOptions.viewWidth == 0){
            return false;
        }

        if(!businessOptions.httpUrl){
            return false;
        }

        return businessOptions.displayWidth / businessOptions.viewWidth >= GlideOptimizeParams.getInstance().getViewWidthTimes();
    }


    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Must be set before getLongMap for a_screenWidthTimes to ever be reported.
     */
    public void setScreenWidthPixels(int screenWidthPixels) {
        this.screenWidthPixels = screenWidthPixels;
    }

    public void setScreenHeightPixels(int screenHeightPixels) {
        this.screenHeightPixels = screenHeightPixels;
    }

    @Override
    public String toString() {
        // Each call rebuilds all three maps, including the giflib plugin lookup when decoding is
        // closed.
        return "ImageMonitorParams tagsMap:" + getTagsMap().toString()
                + ", strMap:" + getStrMap().toString()
                + ", longMap:" + getLongMap().toString();
    }
}
