/*
 * Serves three limits (task expiry, retry count, cache size) from one config object, loaded on
 * first use from DownloadManager.getIrisConfig and kept in a volatile static so every later call
 * returns that same instance. Gson's @SerializedName maps the fields to snake_case JSON keys, and
 * a null load falls back to IrisConfig's built-in defaults.
 */
package com.valdanor.basiccomponent.iris;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class IrisConfigManager {

    public static long getTaskExpiredTime() {
        return getConfig().taskExpiredTime;
    }

    public static int getMaxRetryCount() {
        return getConfig().maxRetryCount;
    }

    public static long getMaxCachedSize() {
        return getConfig().maxCachedSize;
    }

    private static volatile IrisConfig cachedConfig = null;
    private static final IrisConfig defaultConfig = new IrisConfig();

    // Lazily loads the config once, falling back to the defaults when none is available.
    private static IrisConfig getConfig() {
        // Double-checked locking: the unlocked read skips the lock once a config is loaded, and
        // the recheck inside the lock stops two racing threads from both loading.
        if (cachedConfig == null) {
            synchronized (DownloadManager.class) {
                if (cachedConfig == null) {
                    IrisConfig temp = DownloadManager.getIrisConfig();
                    if (temp == null) {
                        // Nothing resets cachedConfig, so defaults chosen here stay for the life
                        // of the process.
                        cachedConfig = defaultConfig;
                    } else {
                        cachedConfig = temp;
                    }
                }
            }
        }
        return cachedConfig;
    }

    public static class IrisConfig {
        @SerializedName("max_queue_time")
        long maxQueueTime = 180_000L;
        @SerializedName("max_waiting_time")
        long maxWaitingTime = 180_000L;
        @SerializedName("max_paused_time")
        long maxPausedTime = 300_000L;
        @SerializedName("max_cache_size")
        long maxCachedSize = 100 * 1024 * 1024L;
        @SerializedName("task_expired_time")
        long taskExpiredTime = 7 * 24 * 3600_000L;
        @SerializedName("max_retry_count")
        int maxRetryCount = 3;
        @SerializedName("top_priority_biz_list")
        List<String> topPriorityBizList = new ArrayList<>();
        @SerializedName("bg_download_biz_list")
        List<String> bgDownloadBizList = new ArrayList<>();
        @SerializedName("cdn_enabled_host_list")
        List<String> cdnEnabledHostList = new ArrayList<>();
    }
}
