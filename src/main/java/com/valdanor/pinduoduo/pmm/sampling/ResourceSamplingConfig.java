/*
 * Maps a resource id to a rate by trying each rule key in the map's iteration order. A rule of
 * type 0 matches when the id contains the key, and a rule of type 1 when the key as a regex
 * matches the whole id. The first rule that matches decides the rate; with no match or on an
 * exception the inherited default rate is returned. Strategies, by contrast, are found only by
 * exact id.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Map;
import java.util.regex.Pattern;

public class ResourceSamplingConfig extends PMMModelConfig {
    /**
     * 不同资源匹配的采样率配置
     */
    @SerializedName("config")
    Map<String, ResourceSamplingRule> ruleConfigs;

    /**
     * 不同资源匹配的采样策略配置
     */
    @SerializedName("strategyConfig")
    private Map<String, SamplingStrategyParams> strategyConfigs;

    @Override
    public int getSamplingRate(String id) {
        try {
            /**
             * 按配置顺序逐个尝试，type 0 为包含匹配，type 1 为正则匹配
             */
            if (ruleConfigs != null) {
                // When several keys match the same id, the rule reached first in iteration
                // decides.
                for (String resPath : ruleConfigs.keySet()) {

                    ResourceSamplingRule sampleRule = (ResourceSamplingRule) NullSafeOps.safeMapGet(ruleConfigs, resPath);
                    if (sampleRule == null) {
                        continue;
                    }

                    // A rule whose type is neither 0 nor 1 never matches. A null id throws, which
                    // leads to the default rate.
                    if (sampleRule.type == 0 && id.contains(resPath)) {
                        return sampleRule.sampling;
                    } else if (sampleRule.type == 1 && Pattern.compile(resPath).matcher(id).matches()) {
                        return sampleRule.sampling;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("ResourceSamplingConfig", "getSamplingRate throw:%s, id:%s", e, id);
        }

        return getDefaultSamplingRate();
    }

    @Override
    public SamplingStrategyParams getSamplingStrategyParams(String id) {
        // Exact key match only, so a rate rule's substring or regex keys do not find a strategy.
        if (strategyConfigs != null && strategyConfigs.containsKey(id)) {
            return (SamplingStrategyParams) NullSafeOps.safeMapGet(strategyConfigs, id);
        }

        return null;
    }

    /**
     * Both fields are primitives, so an omitted "type" means substring matching and an omitted
     * "sampling" means rate 0, which the manager treats as a drop.
     */
    static class ResourceSamplingRule {
        @SerializedName("type")
        int type;
        @SerializedName("sampling")
        int sampling;
    }
}
