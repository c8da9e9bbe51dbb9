package com.valdanor.pinduoduo.glide.monitor;

import com.bumptech.glide.load.b.b_2;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeStringEquals;

/**
 * A lightweight snapshot of one load's key timings and cache details, used for readable logging.
 */
public class ImageLoadRecord {

    private long loadId;
    private long total;
    private String originUrl;
    private String url;
    private String resourceType;

    private boolean combine = false;

    private long diskIo;
    private String cacheFilePath;
    private String imageFormat;

    private int netTimes;
    private long loadData;
    private String cdnMonitorCodes;

    private long decode;
    private long threadSwitch;


    /**
     * Returns null when given null, so callers must check the result.
     */
    public static ImageLoadRecord fromBusinessOptions(b_2 businessOptions) {
        if (businessOptions == null) {
            return null;
        }

        ImageLoadRecord item = new ImageLoadRecord();
        item.loadId = businessOptions.e;
        item.resourceType = businessOptions.ab;
        // The network count and CDN codes are copied only for "internet" loads; for other loads
        // they stay at 0 and null.
        if (safeStringEquals("internet", item.resourceType)) {
            item.netTimes = businessOptions.ay;
            item.cdnMonitorCodes = businessOptions.aC;
        }
        item.loadData = businessOptions.aw;

        item.imageFormat = businessOptions.ad;
        item.diskIo = businessOptions.ap;
        item.cacheFilePath = businessOptions.aa;
        item.decode = businessOptions.aY;
        item.threadSwitch = businessOptions.ba;
        item.total = businessOptions.bb;

        item.combine = businessOptions.l;

        item.originUrl = businessOptions.z;
        item.url = businessOptions.A;
        return item;
    }

    @Override
    public String toString() {
        return "{loadId:" + loadId
                + ", total:" + total
                + ", resource:" + resourceType
                + ",\ncombine:" + combine
                + ", disk:" + diskIo
                + ", loadData:" + loadData
                + ", decode:" + decode
                + ", ts:" + threadSwitch
                + ",\noriginUrl:" + originUrl
                + ", url:" + url
                + ",\ncacheFilePath:" + cacheFilePath + "}";
    }
}
