/*
 * Resolves the sampling rate and strategy for custom-error ids of the form "type#errorCode". It
 * looks up the entry for the part before the first "#", then prefers an override for the error
 * code over that entry's own value. Gson fills both maps from the "config" and "strategyConfig"
 * keys. When no entry applies, the rate falls back to the inherited default and the strategy to
 * null. Any exception, such as an id without "#", is logged and ends in those same fallbacks.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.List;
import java.util.Map;

public class CustomErrorSamplingConfig extends PMMModelConfig {

    /**
     * 不同错误类型采样率配置（白名单）
     */
    @SerializedName("config")
    Map<String, SamplingConfigEntry> samplingConfigs;

    /**
     * 不同错误类型采样策略配置（白名单）
     */
    @SerializedName("strategyConfig")
    Map<String, StrategyConfigEntry> strategyConfigs;

    @Override
    public int getSamplingRate(String samplingId) {
        try {
            // The id is split at the first "#": "net#404" gives type "net" and code "404", and
            // "a#b#c" gives "a" and "b#c". With no "#", indexOf is -1, so substring throws and the
            // catch returns the default rate.
            String type = samplingId.substring(0, samplingId.indexOf("#"));
            String errorCode = samplingId.substring(samplingId.indexOf("#") + 1);

            if (samplingConfigs != null && samplingConfigs.containsKey(type)) {
                /**
                 * 按错误码配置采样率
                 */
                SamplingConfigEntry configEntry = (SamplingConfigEntry) NullSafeOps.safeMapGet(samplingConfigs, type);
                // A matching error-code rate wins over the type's own "sampling" value. If neither
                // is set, control falls through to the inherited default rate.
                if (configEntry.errorCodes != null && configEntry.errorCodes.containsKey(errorCode)) {
                    return (Integer) NullSafeOps.safeMapGet(configEntry.errorCodes, errorCode);
                }

                if (configEntry.sampling != null) {
                    return configEntry.sampling;
                }
            }

        } catch (Throwable e) {
            Logger.e("CustomErrorSamplingConfig", "getSamplingRate throw:%s, samplingId:%s", e.toString(), samplingId);
        }

        return getDefaultSamplingRate();
    }

    @Override
    public SamplingStrategyParams getSamplingStrategyParams(String samplingId) {
        try {
            // The literal id "default" is handled apart from the rest. PMMSamplingManager asks for
            // it when an id has no strategy of its own, and it reads the defaultStrategy of the
            // entry stored under the "default" key.
            if ("default".equals(samplingId)) {
                /**
                 * default配置
                 */
                if (strategyConfigs != null) {
                    StrategyConfigEntry configEntry = (StrategyConfigEntry) NullSafeOps.safeMapGet(strategyConfigs, "default");
                    if (configEntry != null) {
                        return configEntry.defaultStrategy;
                    }
                }

                return null;
            }

            String type = samplingId.substring(0, samplingId.indexOf("#"));
            String errorCode = samplingId.substring(samplingId.indexOf("#") + 1);

            if (strategyConfigs != null && strategyConfigs.containsKey(type)) {
                /**
                 * 按错误码配置采样策略
                 */
                StrategyConfigEntry configEntry = (StrategyConfigEntry) NullSafeOps.safeMapGet(strategyConfigs, type);
                if (configEntry.errorCodeStrategies != null && configEntry.errorCodeStrategies.containsKey(errorCode)) {
                    return (SamplingStrategyParams) NullSafeOps.safeMapGet(configEntry.errorCodeStrategies, errorCode);
                }

                // The type matched but has no override for this code, so the type-level strategy
                // is returned, which may be null.
                return configEntry.defaultStrategy;
            }

            return null;
        } catch (Throwable e) {
            Logger.e("CustomErrorSamplingConfig", "getSamplingRate throw:%s, samplingId:%s", e.toString(), samplingId);
            return null;
        }
    }

    @Override
    public boolean isIgnoreGlobalSampling(String id) {
        try {
            List<String> ignoreGlobalList = getIgnoreGlobalList();
            // Unlike the base class, only the type prefix is matched against the ignore list. An
            // id without "#" throws here and yields false, so global sampling still applies to it.
            String type = id.substring(0, id.indexOf("#"));
            // 上报事件/埋点名称是否在忽略全局采样列表中
            return !EmptyCheckUtils.isEmpty(ignoreGlobalList) && ignoreGlobalList.contains(type);
        } catch (Throwable e) {
            Logger.e("CustomErrorSamplingConfig", "isIgnoreGlobalSampling throw:%s, samplingId:%s", e.toString(), id);
            return false;
        }
    }

    /**
     * One entry per error type. "sampling" covers every code of that type unless "errorCodes"
     * holds a rate for the exact code.
     */
    static class SamplingConfigEntry {
        @SerializedName("sampling")
        private Integer sampling;

        @SerializedName("errorCodes")
        private Map<String, Integer> errorCodes;
    }

    /**
     * The JSON key "default" fills defaultStrategy. "errorCodes" holds per-code strategies that
     * take precedence over it.
     */
    static class StrategyConfigEntry {
        @SerializedName("default")
        private SamplingStrategyParams defaultStrategy;

        @SerializedName("errorCodes")
        private Map<String, SamplingStrategyParams> errorCodeStrategies;
    }
}
