/*
 * Bundles what a running download needs from its host: configuration, DNS, Android context,
 * network checks, and permission checks by task id or URL, plus an optional HTTP client and user
 * agent.
 */
package com.valdanor.basiccomponent.iris.env;

import android.content.Context;

import com.valdanor.basiccomponent.iris.IrisConfigManager;

import okhttp3.OkHttpClient;

/**
 * 下载任务运行期间的依赖抽象。
 */
public interface DownloadEnvironment {

    IrisConfigManager.IrisConfig getConfig();

    DnsResolver2 getDns();

    Context getContext();

    /**
     * Returning null by default means no shared OkHttpClient is supplied unless an implementation
     * overrides this.
     */
    default OkHttpClient getHttpClient() {
        return null;
    }

    boolean isNetworkReady();

    boolean isAllowedDownloadAfterPauseAll(String irisId);

    /**
     * Defaults to listing nothing.
     */
    default boolean isWhiteListed(String url) {
        return false;
    }

    boolean isAllowedUseTopPriority(String irisId);

    boolean isHostSupportCDN(String url);

    default String getUserAgent() {
        return "OkDownload/1.0";
    }

    boolean isNetworkAvailable();
}
