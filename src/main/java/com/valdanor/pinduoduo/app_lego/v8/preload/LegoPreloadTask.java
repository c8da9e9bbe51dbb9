/*
 * Mutable record of one preload cache task. The constructor copies its arguments and stamps
 * startTime. It then creates a LibPreloader when an SSR local path is given and records in
 * costTime how long that creation took. The remaining flags and fields are set by callers after
 * construction.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.lego.service.LegoMarker;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;
import com.valdanor.pinduoduo.m2.value.FrameHelper;

// 预加载缓存任务 实体
public class LegoPreloadTask implements LegoMarker {
    public final String ownerName;
    public final String routeUrl;
    public final int maxRetry;
    public int priority;
    public final long startTime;
    /**
     * costTime is the milliseconds spent in initEngine; for example, start 1000 and end 1012 give
     * 12, and it is about 0 when no engine is made.
     */
    public final long costTime;
    public int state;
    public final String templateKey;
    public final String dataKey;
    public final String apiUrl;
    public final String pageId;
    public final String routerUrl; // 触发本次预加载的router页面URL
    public final String sourceTag;
    public final String referrer; // 触发本次预加载的referer
    // 是否是预加载
    public boolean isPreload;
    /**
     * This stays null when ssrLocalPath is empty.
     */
    public LibPreloader ssrEngine;
    public boolean isCached;
    public final String bundleId;//LEGO的bundleId
    public boolean isFallback; // 是否终极降级模式
    public boolean isAborted; // 是否被中断
    public boolean isLoaded;
    public String url;
    public String ssrLocalPath;
    public String extraParams;
    public final String ssrData;//SSR使用的参数
    /**
     * The constructor does not set expireTime, so it stays 0 until a caller sets it.
     */
    public long expireTime; // 任务过期时间 ms

    public LegoPreloadTask(String routeUrl, String apiUrl, String templateKey, String dataKey, String pageId, String routerUrl, String sourceTag, String referrer,
                           int priority, int maxRetry, String ownerName, boolean isCached, String bundleId, String ssrLocalPath, String ssrData, boolean isPreload, boolean isSsrEngineLibEnabled, boolean isSsrEngineFallbackEnabled, TaggedLogger tl) {
        this.routeUrl = routeUrl;
        this.apiUrl = apiUrl;
        this.templateKey = templateKey;
        this.dataKey = dataKey;
        this.pageId = pageId;
        this.routerUrl = routerUrl;
        this.sourceTag = sourceTag;
        this.referrer = referrer;
        this.priority = priority;
        this.maxRetry = maxRetry;
        this.ownerName = ownerName;
        this.isCached = isCached;
        this.bundleId = bundleId;
        this.ssrLocalPath = ssrLocalPath;
        this.ssrData = ssrData;
        this.isPreload = isPreload;

        this.startTime = SystemClock.elapsedRealtime();
        // This call must stay after ssrData and isPreload are assigned, because initEngine reads
        // both fields.
        initEngine(ssrLocalPath, isSsrEngineLibEnabled, isSsrEngineFallbackEnabled, tl);
        this.costTime = SystemClock.elapsedRealtime() - startTime;
    }

    /**
     * Returns without an engine when the path is empty. Otherwise the path is converted through
     * FrameHelper.fromString and passed to LibPreloader together with the SSR data, the preload
     * flag and the two engine switches.
     */
    private void initEngine(String ssrLocalPath, boolean isSsrEngineLibEnabled, boolean isSsrEngineFallbackEnabled, TaggedLogger tl) {
        if (TextUtils.isEmpty(ssrLocalPath)) {
            return;
        }
        ssrEngine = new com.valdanor.pinduoduo.app_lego.v8.preload.LibPreloader(FrameHelper.fromString(ssrLocalPath), ssrData, isPreload, isSsrEngineLibEnabled, isSsrEngineFallbackEnabled, tl);
    }
}
