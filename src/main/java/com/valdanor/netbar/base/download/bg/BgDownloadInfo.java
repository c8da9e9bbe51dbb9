/*
 * Pairs a download URL with its md5; both public fields stay mutable after construction.
 */
package com.valdanor.netbar.base.download.bg;

public class BgDownloadInfo {

    public String md5;
    public String url;

    public BgDownloadInfo(String md5, String url) {
        this.md5 = md5;
        this.url = url;
    }
}
