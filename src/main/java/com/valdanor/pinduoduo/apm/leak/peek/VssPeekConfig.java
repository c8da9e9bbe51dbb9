/*
 * Settings for the VSS check, filled by Gson from the annotated JSON keys, with field defaults for
 * absent ones. VssPeekHelper reads them: the enable flag gates start, and the interval throttles
 * maps dumps. The threshold is compared with MemoryUtils.getVirtualMemorySize. The analysis fields
 * choose whether and how MapsAnalyzer groups the dump.
 */
package com.valdanor.pinduoduo.apm.leak.peek;

import com.google.gson.annotations.SerializedName;

public class VssPeekConfig {

    @SerializedName("enable_vss_peek_check")
    private boolean enableVssPeekCheck = false;

    @SerializedName("vss_peek_dump_maps_interval_time_ms")
    private long dumpMapsIntervalMs = 86400000;

    @SerializedName("use_default_vss_check_opportunity")
    private boolean useDefaultVssCheckOpportunity = false;

    @SerializedName("default_vss_peek_threshold_size")
    private long defaultThresholdSize = 4194304;

    @SerializedName("enable_analysis_maps")
    private boolean enableAnalysisMaps = false;

    @SerializedName("max_record_item_number")
    private long maxRecordItemNumber = 10000;

    /**
     * JSON array of two-string arrays, parsed into MapsAnalyzer's custom rules. The default "[]"
     * gives no custom rules.
     */
    @SerializedName("config_group_key")
    private String configGroupKey = "[]";

    @SerializedName("use_default_group_key")
    private boolean useDefaultGroupKey = false;

    public VssPeekConfig() {
    }

    public boolean getEnabled() {
        return this.enableVssPeekCheck;
    }

    public long getDumpIntervalMs() {
        return this.dumpMapsIntervalMs;
    }

    public boolean getUseDefaultOpportunity() {
        return this.useDefaultVssCheckOpportunity;
    }

    public long getThresholdSize() {
        return this.defaultThresholdSize;
    }

    public boolean getEnableAnalysis() {
        return this.enableAnalysisMaps;
    }

    public long getMaxRecordItems() {
        return this.maxRecordItemNumber;
    }

    public String getGroupKeyConfig() {
        return this.configGroupKey;
    }

    public boolean getUseDefaultGroupKey() {
        return this.useDefaultGroupKey;
    }
}
