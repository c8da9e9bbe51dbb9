package com.bumptech.glide.fork;

/**
 * Stand-in for the web-image request description of the modified Glide 3 build the app was made
 * with (shrunk to {@code b.a.c}), which its engine matched against web pages' image requests: the
 * URL, its host and path as the key, the width limit and quality asked of the CDN, and whether a
 * watermark is drawn. Only the members the project calls.
 */
public class WebRequestInfo {
    public final String url;
    public final String keyHost;
    public final int widthLimit;
    public final int quality;
    public final boolean watermark;

    public WebRequestInfo(String url, String keyHost, int widthLimit, int quality, boolean watermark) {
        this.url = url;
        this.keyHost = keyHost;
        this.widthLimit = widthLimit;
        this.quality = quality;
        this.watermark = watermark;
    }
}
