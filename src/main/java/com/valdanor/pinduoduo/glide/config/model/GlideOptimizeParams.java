/*
 * Holds the loader's optimize config, filled from JSON by Gson through the serialized names, and
 * supplies defaults for anything unset. Most getters treat zero, negative or empty values as
 * unset, which covers keys missing from the JSON since Gson leaves primitives at 0.
 * getSpecialTransFormIds, getMinFrameInterval and getRecommendFrameInterval return the raw field
 * with no fallback. One shared object lives in the enum ParamsHolder: init swaps in a parsed
 * object, and getInstance returns whichever one is current.
 */
package com.valdanor.pinduoduo.glide.config.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.List;

public class GlideOptimizeParams {
    /**
     * Only read by isIllegalUrls, which needs an exact string match.
     */
    @SerializedName("illegal_url_list")
    private List<String> illegalUrls;
    @SerializedName("size_small")
    private int sizeSmall;
    @SerializedName("size_small_wide")
    private int sizeSmallWide;
    @SerializedName("size_medium")
    private int sizeMedium;
    @SerializedName("size_medium_wide")
    private int sizeMediumWide;
    @SerializedName("size_large")
    private int sizeLarge;
    @SerializedName("size_large_wide")
    private int sizeLargeWide;
    @SerializedName("quality_small")
    private int smallSizeQuality;
    @SerializedName("quality_small_wide")
    private int smallSizeQualityWide;
    @SerializedName("quality_medium")
    private int mediumSizeQuality;
    @SerializedName("quality_medium_wide")
    private int mediumSizeQualityWide;
    @SerializedName("quality_large")
    private int largeSizeQuality;
    @SerializedName("quality_large_wide")
    private int largeSizeQualityWide;
    @SerializedName("fast_image_quality")
    private int fastImageQuality;
    @SerializedName("default_image_quality")
    private int defaultImageQuality;
    @SerializedName("default_image_quality_half")
    private int defaultHalfImageQuality;
    @SerializedName("goods_detail_image_quality")
    private int goodsDetailImageQuality;
    @SerializedName("pending_requests_threshold")
    private int pendingRequestThreshold;
    @SerializedName("parallel_request_count")
    private int parallelRequestCount;

    /**
     * Ratios stored as doubles; their getters fall back to 0.5 when the value is 0 or below.
     */
    @SerializedName("split_1")
    private double split1;
    @SerializedName("split_2")
    private double split2;

    @SerializedName("async_timeout")
    private int asyncTimeoutValue;
    @SerializedName("cdn_params_list")
    private List<CdnParams> cdnParamsList;
    @SerializedName("component_resource_type")
    private String componentResourceType;
    @SerializedName("source_service_queue_size")
    private int sourceServiceQueueSize;
    @SerializedName("disk_cache_find_queue_size")
    private int diskCacheFindQueueSize;
    @SerializedName("pdic_crash_limit")
    private int pdicCrashLimit;
    @SerializedName("pdic_crash_expired_time")
    private int pdicCrashExpiredTime;
    @SerializedName("pdic_crash_keyword")
    private String pdicCrashKeyword;


    /**
     * Network fields below follow the same rule: positive values win, anything else takes the
     * getter's built-in default.
     */
    @SerializedName("ipv6_failed_count")
    private int ipv6FailedCount;
    @SerializedName("local_dns_timeout")
    private int localDnsTimeout;
    @SerializedName("http_dns_timeout")
    private int httpDnsTimeout;
    @SerializedName("pnet_dns_ip_count")
    private int pNetDnsIpCount;
    @SerializedName("special_transform_ids")
    private List<String> specialTransFormIds;
    @SerializedName("screen_width_times")
    private int screenWidthTimes;
    @SerializedName("view_width_times")
    private int viewWidthTimes;

    @SerializedName("large_image_monitor_width")
    private int largeImageMonitorWidth;
    @SerializedName("pnet_continuous_failed_times")
    private int pNetContinuousFailedTimes;
    @SerializedName("max_pixel_count")
    private int maxPixelCount;
    @SerializedName("pdic_middle_width")
    private int pdicMiddleImageWidth;
    @SerializedName("min_frame_interval")
    private int minFrameInterval;
    @SerializedName("recommend_frame_interval")
    private int recommendFrameInterval;
    @SerializedName("max_image_width")
    private int maxImageWidth;
    @SerializedName("pnet_timeout")
    private int pNetTimeout;

    /**
     * ParamsHolder starts with a default object, so params is null only after init(null); in that
     * case a fresh all-defaults object replaces it.
     */
    public static GlideOptimizeParams getInstance() {
        if (ParamsHolder.INSTANCE.params == null) {
            ParamsHolder.INSTANCE.params = new GlideOptimizeParams();
        }
        return ParamsHolder.INSTANCE.params;
    }

    /**
     * A missing or empty list yields a new one-element list with quality 70 and thumbnail 500,
     * built again on each call, so edits to it are not kept. A configured list is returned as the
     * stored object itself.
     */
    public List<CdnParams> getCdnParamsList() {
        if (cdnParamsList == null || NullSafeOps.safeListSize(cdnParamsList) <= 0) {
            CdnParams defaultCph = new CdnParams();
            defaultCph.setQuality(70);
            defaultCph.setThumbnail(500);

            List<CdnParams> defaultList = new ArrayList<CdnParams>();
            defaultList.add(defaultCph);
            return defaultList;
        }
        return cdnParamsList;
    }

    public int getSizeSmall() {
        // Example: JSON without size_small leaves the field 0, giving 240; a value of -5 also
        // gives 240; 300 gives 300.
        return sizeSmall > 0 ? sizeSmall : 240;
    }

    public int getSizeSmallWide() {
        return sizeSmallWide > 0 ? sizeSmallWide : 375;
    }

    public int getSizeMedium() {
        return sizeMedium > 0 ? sizeMedium : 400;
    }

    public int getSizeMediumWide() {
        return sizeMediumWide > 0 ? sizeMediumWide : 500;
    }

    public int getSizeLarge() {
        return sizeLarge > 0 ? sizeLarge : 720;
    }

    public int getSizeLargeWide() {
        return sizeLargeWide > 0 ? sizeLargeWide : 800;
    }

    public int getSmallSizeQuality() {
        return smallSizeQuality > 0 ? smallSizeQuality : 50;
    }

    public int getSmallSizeQualityWide() {
        return smallSizeQualityWide > 0 ? smallSizeQualityWide : 50;
    }

    public int getMediumSizeQuality() {
        return mediumSizeQuality > 0 ? mediumSizeQuality : 60;
    }

    public int getMediumSizeQualityWide() {
        return mediumSizeQualityWide > 0 ? mediumSizeQualityWide : 60;
    }

    public int getLargeSizeQuality() {
        return largeSizeQuality > 0 ? largeSizeQuality : 70;
    }

    public int getLargeSizeQualityWide() {
        return largeSizeQualityWide > 0 ? largeSizeQualityWide : 70;
    }

    public int getFastImageQuality() {
        return fastImageQuality > 0 ? fastImageQuality : 70;
    }

    public int getDefaultImageQuality() {
        return defaultImageQuality > 0 ? defaultImageQuality : 80;
    }

    public int getDefaultHalfImageQuality() {
        return defaultHalfImageQuality > 0 ? defaultHalfImageQuality : 50;
    }

    public int getGoodsDetailImageQuality() {
        return goodsDetailImageQuality > 0 ? goodsDetailImageQuality : 80;
    }

    public int getPendingRequestThreshold() {
        return pendingRequestThreshold > 0 ? pendingRequestThreshold : 500;
    }

    public int getParallelRequestCount() {
        return parallelRequestCount > 0 ? parallelRequestCount : 3;
    }

    public double getSplit1() {
        return split1 > 0 ? split1 : 0.5;
    }

    public double getSplit2() {
        return split2 > 0 ? split2 : 0.5;
    }

    public int getAsyncTimeoutValue() {
        return asyncTimeoutValue > 0 ? asyncTimeoutValue : 3;
    }

    public String getComponentResourceType() {
        // Null or empty falls back to a comma-separated list of five extensions.
        return TextUtils.isEmpty(componentResourceType) ? "jpg,jpeg,png,gif,webp" : componentResourceType;
    }

    public int getSourceServiceQueueSize() {
        return sourceServiceQueueSize > 0 ? sourceServiceQueueSize : 15;
    }

    public int getDiskCacheFindQueueSize() {
        return diskCacheFindQueueSize > 0 ? diskCacheFindQueueSize : 30;
    }

    public int getPdicCrashLimit() {
        return pdicCrashLimit > 0 ? pdicCrashLimit : 1;
    }

    public int getPdicCrashExpiredTime() {
        return pdicCrashExpiredTime > 0 ? pdicCrashExpiredTime : 604800;
    }

    public String getPdicCrashKeyword() {
        // Falls back to "libPdicDecoder.so" when the value is empty or is the literal text "null",
        // as well as when it is missing.
        return !TextUtils.isEmpty(pdicCrashKeyword) && !NullSafeOps.safeStringEquals("null", pdicCrashKeyword) ? pdicCrashKeyword : "libPdicDecoder.so";
    }

    public int getIpv6FailedCount() {
        return ipv6FailedCount > 0 ? ipv6FailedCount : 10;
    }

    public int getLocalDnsTimeout() {
        return localDnsTimeout > 0 ? localDnsTimeout : 2000;
    }

    public int getHttpDnsTimeout() {
        return httpDnsTimeout > 0 ? httpDnsTimeout : 2000;
    }

    public int getPNetDnsIpCount() {
        return pNetDnsIpCount > 0 ? pNetDnsIpCount : 2;
    }

    public List<String> getSpecialTransFormIds() {
        // No default: returns null when the key is absent, so callers must check.
        return specialTransFormIds;
    }

    public int getScreenWidthTimes() {
        return screenWidthTimes > 0 ? screenWidthTimes : 3;
    }

    public int getViewWidthTimes() {
        return viewWidthTimes > 0 ? viewWidthTimes : 3;
    }

    public int getLargeImageMonitorWidth() {
        return largeImageMonitorWidth > 0 ? largeImageMonitorWidth : 3000;
    }

    public int getPNetContinuousFailedTimes() {
        return pNetContinuousFailedTimes > 0 ? pNetContinuousFailedTimes : 5;
    }

    public int getMaxPixelCount() {
        // The default is 1024 * 1024 * 25 = 26,214,400, which fits in an int.
        return maxPixelCount > 0 ? maxPixelCount : 1024 * 1024 * 25;
    }

    public int getPdicMiddleImageWidth() {
        return pdicMiddleImageWidth > 0 ? pdicMiddleImageWidth : 1600;
    }

    public int getMinFrameInterval() {
        // Returns the raw value, 0 when absent; this getter and the next have no fallback.
        return minFrameInterval;
    }

    public int getRecommendFrameInterval() {
        return recommendFrameInterval;
    }

    public int getMaxImageWidth() {
        return maxImageWidth > 0 ? maxImageWidth : 3000;
    }

    public int getPNetTimeout() {
        return pNetTimeout > 0 ? pNetTimeout : 10000;
    }

    /**
     * The enum's single constant is created once by the JVM; its mutable params field is the
     * shared object that init replaces.
     */
    enum ParamsHolder {

        INSTANCE;
        private GlideOptimizeParams params = new GlideOptimizeParams();

    }

    /**
     * Private, so other classes reach the shared object through getInstance; Gson still builds
     * parsed instances by reflection, which are then passed to init.
     */
    private GlideOptimizeParams() {
    }

    /**
     * Although it is an instance method, it ignores this and replaces the shared object seen by
     * every later getInstance call.
     */
    public void init(GlideOptimizeParams params) {

        ParamsHolder.INSTANCE.params = params;
    }

    public boolean isIllegalUrls(String url) {
        // A missing list means no URL is illegal; otherwise only an exact, case-sensitive match
        // counts.
        return illegalUrls != null && illegalUrls.contains(url);
    }

}
