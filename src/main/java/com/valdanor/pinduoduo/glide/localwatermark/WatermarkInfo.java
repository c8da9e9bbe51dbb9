/*
 * Carries one parsed watermark request: the decoded watermark URL, its placement, the full source
 * URL used as the transformation id, and the load id copied from the callback.
 */
package com.valdanor.pinduoduo.glide.localwatermark;

public class WatermarkInfo {
    public com.bumptech.glide.load.callback.StringCallback key;
    public @WatermarkGravity
    String gravity;
    public String wmUrl;
    public String base64Watermark;
    long loadId;

    @Override
    public String toString() {
        return "{" +
                "loadId=" + loadId +
                ", gravity='" + gravity + '\'' +
                ", wmUrl='" + wmUrl + '\'' +
                ", base64Watermark='" + base64Watermark + '\'' +
                '}';
    }
}
