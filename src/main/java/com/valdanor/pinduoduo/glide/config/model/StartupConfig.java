/*
 * Gson model for startup tuning values. Each getter replaces a zero or negative field with a
 * built-in default; this includes a field whose key is missing from the JSON and so stays 0.
 */
package com.valdanor.pinduoduo.glide.config.model;

import com.google.gson.annotations.SerializedName;

public class StartupConfig {
    @SerializedName("glide_core_threads")
    private int glideCoreThreads;

    @SerializedName("permanent_cache_size_kb")
    private int permanentCacheSize;

    @SerializedName("activity_cache_size_kb")
    private int activityCacheSize;

    @SerializedName("chat_cache_size_kb")
    private int chatCacheSize;

    @SerializedName("album_cache_size_kb")
    private int albumCacheSize;

    @SerializedName("social_cache_size_kb")
    private int socialCacheSize;

    @SerializedName("default_cache_size_kb")
    private int defaultCacheSize;

    @SerializedName("disk_core_threads")
    private int diskCoreThreads;

    @SerializedName("okhttp_timeout")
    private int okHttpTimeout;

    @SerializedName("okhttp_fast_fallback_timeout")
    private int okHttpFastFallbackTimeout;

    @SerializedName("okhttp_retry_route_times")
    private int okHttpRetryRouteTimes;

    public int getGlideCoreThreads() {
        // Example: JSON without glide_core_threads, or with -1, yields 8; a value of 4 passes
        // through.
        return glideCoreThreads > 0 ? glideCoreThreads : 8;
    }

    public int getPermanentCacheSize() {
        // All six cache sizes share the 102400 default, which by the _kb key names is 100 MB
        // (102400 / 1024) per cache.
        return permanentCacheSize > 0 ? permanentCacheSize : 102400;
    }

    public int getActivityCacheSize() {
        return activityCacheSize > 0 ? activityCacheSize : 102400;
    }

    public int getChatCacheSize() {
        return chatCacheSize > 0 ? chatCacheSize : 102400;
    }

    public int getAlbumCacheSize() {
        return albumCacheSize > 0 ? albumCacheSize : 102400;
    }

    public int getSocialCacheSize() {
        return socialCacheSize > 0 ? socialCacheSize : 102400;
    }

    public int getDefaultCacheSize() {
        return defaultCacheSize > 0 ? defaultCacheSize : 102400;
    }

    public int getDiskCoreThreads() {
        return diskCoreThreads > 0 ? diskCoreThreads : 2;
    }

    public int getOkHttpTimeout() {
        // The timeout, fast-fallback timeout and retry count fall back to 5000, 250 and 2;
        // positive values are returned as stored, with no upper bound.
        return okHttpTimeout > 0 ? okHttpTimeout : 5000;
    }

    public int getOkHttpFastFallbackTimeout() {
        return okHttpFastFallbackTimeout > 0 ? okHttpFastFallbackTimeout : 250;
    }

    public int getOkHttpRetryRouteTimes() {
        return okHttpRetryRouteTimes > 0 ? okHttpRetryRouteTimes : 2;
    }
}
