/*
 * Holds settings that Gson fills from the annotated JSON keys, with the field defaults kept for
 * absent keys. Only enableStartCacheHprofCheck, default true, is readable here, through
 * getEnableStartCacheCheck. That flag gates MemoryPeekHelper.checkCachedHprofs.
 */
package com.valdanor.pinduoduo.apm.leak.peek;

import com.google.gson.annotations.SerializedName;

public class MemoryPeekConfig {

    @SerializedName("enable_memory_peek_check")
    private boolean enableMemoryPeekCheck = false;

    @SerializedName("runtime_memory_usage_ratio_threshold")
    private double memoryUsageRatioThreshold = 1.1d;

    @SerializedName("runtime_memory_Topped_times_threshold")
    private int memoryToppedTimesThreshold = 999;

    @SerializedName("enable_memory_topped_dump")
    private boolean enableMemoryToppedDump = false;

    @SerializedName("enable_start_cache_hprof_check")
    private boolean enableStartCacheHprofCheck = true;

    public MemoryPeekConfig() {
    }

    public boolean getEnableStartCacheCheck() {
        return this.enableStartCacheHprofCheck;
    }
}
