/*
 * Copies selected timing, URL, cache and format fields out of a StringCallback into a small
 * standalone record. toString renders part of that record as a three-line text summary.
 */
package com.valdanor.pinduoduo.glide.monitor;

import com.bumptech.glide.load.callback.StringCallback;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeStringEquals;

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
     * Returns null for a null callback. Otherwise each field is assigned once here, so later
     * reassignments of the callback's fields do not reach the record.
     */
    public static ImageLoadRecord fromBusinessOptions(StringCallback businessOptions) {
        if (businessOptions == null) {
            return null;
        }

        ImageLoadRecord item = new ImageLoadRecord();
        item.loadId = businessOptions.loadId;
        item.resourceType = businessOptions.resourceType;
        // Network attempt count and CDN codes are kept only when the resource type equals
        // "internet". For any other type they stay 0 and null.
        if (safeStringEquals("internet", item.resourceType)) {
            item.netTimes = businessOptions.netTimes;
            item.cdnMonitorCodes = businessOptions.cdnMonitorCodes;
        }
        item.loadData = businessOptions.loadDataCost;

        item.imageFormat = businessOptions.imageFormat;
        item.diskIo = businessOptions.diskIoCost;
        item.cacheFilePath = businessOptions.cacheFilePath;
        item.decode = businessOptions.decodeCost;
        item.threadSwitch = businessOptions.threadSwitchCost;
        item.total = businessOptions.totalCost;

        item.combine = businessOptions.combine;

        item.originUrl = businessOptions.originUrl;
        item.url = businessOptions.url;
        return item;
    }

    @Override
    public String toString() {
        // netTimes, cdnMonitorCodes and imageFormat are stored but left out of this text.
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
