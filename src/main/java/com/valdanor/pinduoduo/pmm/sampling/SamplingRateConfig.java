/*
 * Per-id config for plain report types: the rate and the strategy are each looked up by exact id,
 * and the rate falls back to the inherited default.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.Map;

public class SamplingRateConfig extends PMMModelConfig {

    @SerializedName("config")
    private Map<String, Integer> samplingRates;// 不同API或埋点分别进行采样率配置

    @SerializedName("strategyConfig")
    private Map<String, SamplingStrategyParams> strategyParams;// 不同API或埋点分别进行采样策略配置

    @Override
    public int getSamplingRate(String samplingId) {
        if (samplingRates != null && samplingRates.containsKey(samplingId)) {
            return UnboxGuard.intValue((Integer) NullSafeOps.safeMapGet(samplingRates, samplingId));
        }

        return getDefaultSamplingRate();
    }

    @Override
    public SamplingStrategyParams getSamplingStrategyParams(String samplingId) {
        // null lets PMMSamplingManager retry with the id "default".
        if (strategyParams != null && strategyParams.containsKey(samplingId)) {
            return (SamplingStrategyParams) NullSafeOps.safeMapGet(strategyParams, samplingId);
        }

        return null;
    }
}
