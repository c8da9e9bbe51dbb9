/*
 * Common base for the per-report-type sampling configs that Gson deserializes. It holds the
 * default rate, the global rate, the ignore-global list and the cold-start-only list. Subclasses
 * map a sampling id to a rate and a strategy. Rates use a 0 to 10000 scale, and a missing default
 * or global rate counts as 10000.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.List;

public abstract class PMMModelConfig {

    @SerializedName("default")
    private Integer defaultSamplingRate;
    @SerializedName("global")
    private Integer globalSamplingRate;
    @SerializedName("ignoreGlobalList")
    private List<String> ignoreGlobalList;
    @SerializedName("coldStartOnlyList")
    private List<String> coldStartOnlyList;

    public List<String> getColdStartOnlyList() {
        return coldStartOnlyList;
    }

    public abstract int getSamplingRate(String samplingId);
    public abstract SamplingStrategyParams getSamplingStrategyParams(String samplingId);

    public int getDefaultSamplingRate() {
        // A missing value gives 10000, which is larger than every value (0 to 9999) SamplingUtil
        // compares against, so every record passes.
        return defaultSamplingRate == null ? 10000 : UnboxGuard.intValue(defaultSamplingRate);
    }

    public int getGlobalSamplingRate() {
        return globalSamplingRate == null ? 10000 : UnboxGuard.intValue(globalSamplingRate);
    }

    public List<String> getIgnoreGlobalList() {
        return ignoreGlobalList;
    }

    /**
     * This matches the whole id exactly. CustomErrorSamplingConfig overrides it to compare only
     * the type prefix.
     */
    public boolean isIgnoreGlobalSampling(String id) {
        // 上报事件/埋点名称是否在忽略全局采样列表中
        return !EmptyCheckUtils.isEmpty(ignoreGlobalList) && ignoreGlobalList.contains(id);
    }

}
