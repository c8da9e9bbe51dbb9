/*
 * Holds the GC trace switches and limits under Gson field names; all switches are off by default,
 * records are at least 900 ms apart, a second record follows 5000 ms later, and at most 10 are
 * kept.
 */
package com.valdanor.pinduoduo.apm.gctrace;

import com.google.gson.annotations.SerializedName;

public class GcTraceConfig {

    @SerializedName("enable_gc_trace_record")
    public boolean enableGcTraceRecord = false;

    @SerializedName("enable_gc_info_record")
    public boolean enableGcInfoRecord = false;

    @SerializedName("enable_runtime_memory_info_record")
    public boolean enableRuntimeMemoryInfoRecord = false;

    @SerializedName("min_gc_record_interval_millis")
    public long minGcRecordIntervalMillis = 900;

    @SerializedName("later_record_delay_time_millis")
    public long laterRecordDelayTimeMillis = 5000;

    @SerializedName("max_record_limit")
    public int maxRecordLimit = 10;
}
