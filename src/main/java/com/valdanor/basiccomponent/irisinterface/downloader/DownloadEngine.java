/*
 * Two selectable download engines, each carrying a fixed integer code in its port field.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

public enum DownloadEngine {
    /**
     * OkHttp下载。
     */
    OKHTTP(10001),
    /**
     * 走CDN引擎下载。
     */
    CDN(10002);

    public final int port;

    DownloadEngine(int i) {
        this.port = i;
    }
}
