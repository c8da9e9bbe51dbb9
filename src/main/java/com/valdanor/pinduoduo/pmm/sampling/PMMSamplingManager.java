/*
 * Decides per report whether it is kept and with what ratio, returning Pair<hit, ratio>. The
 * config is parsed from remote configuration on first use and reparsed whenever that key changes.
 * Cold-start-only ids of types 100, 200, 201 and 400 are computed once at init and cached, so
 * their result stays fixed for the process. A call runs a fixed chain of checks: empty id, then
 * sampling switched off, then the cache, then the global gate, then the custom-rate gate for type
 * 400, then the per-id rate with its strategy. The ratio is the product of the rounded inverse
 * rates of the gates that were evaluated.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * id类型：
 *      pid（默认）: pid / SamplingUtil.randomSalt
 *      uid&pid: uid（非空时）/ pid / SamplingUtil.randomSalt
 *      uid: uid / SamplingUtil.randomSalt
 */
public class PMMSamplingManager {

    /**
     * Copied lazily from InstanceHolder; class initialization of the holder constructs the manager
     * once.
     */
    private static PMMSamplingManager instance;
    /**
     * parseConfig replaces this only when parsing yields a non-null object, so an unparsable
     * update keeps the previous config.
     */
    private PMMSamplingConfig samplingConfig;
    /**
     * 是否关闭采样
     */
    private boolean closeSampling;

    /**
     * 冷启动采样结果缓存
     */
    private final Map<String, Pair<Boolean, Integer>> coldStartSamplingCache = new ConcurrentHashMap<>();

    private static class InstanceHolder {
        static final PMMSamplingManager instance = new PMMSamplingManager();
    }

    public static PMMSamplingManager getInstance() {
        if (instance == null) {
            instance = InstanceHolder.instance;
        }

        return instance;
    }

    private PMMSamplingManager() {
        // Construction reads the current config, builds the cold-start cache and registers the
        // change listener before getInstance returns.
        init();
    }

    private void init() {
        String samplingConfigStr = Configuration.getInstance().getConfiguration("pmm.pmm-metric-sampling", "");
        // 初始化采样配置
        parseConfig(samplingConfigStr, "init");
        // 注册远程配置监听
        Configuration.getInstance().registerListener("pmm.pmm-metric-sampling", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (NullSafeOps.safeStringEquals("pmm.pmm-metric-sampling", key)) {
                    String samplingConfigStr = Configuration.getInstance().getConfiguration("pmm.pmm-metric-sampling", "");
                    // Reparsing as "onConfigChanged" skips parseColdStartOnlyConfig, so cached
                    // cold-start results stay as computed at init.
                    parseConfig(samplingConfigStr, "onConfigChanged");
                }
            }
        });

        // 在beta环境下不考虑采样
        boolean closeBetaSampling = AppBuildConfig.isBeta || PMMReport.getInstance().isEnabled();
        // 命中AB或回调要求时同样不考虑采样
        closeSampling = closeBetaSampling || AbTest.instance().isFlowControl("ab_pmm_ignore_sampling_5700", false) || PMMReport.getInstance().getCallback().shouldIgnoreSampling();

        Logger.i("PddReport.PMMSamplingManager", "init, isCloseSampling: %b", closeSampling);
    }

    private void parseConfig(String samplingConfigStr, String opportunity) {
        try {
            Logger.i("PddReport.PMMSamplingManager", "parsePMMSamplingConfig, samplingConfigStr: %s, opportunity: %s", samplingConfigStr, opportunity);
            PMMSamplingConfig samplingConfig = JSONFormatUtils.fromJson(samplingConfigStr, PMMSamplingConfig.class);
            if (samplingConfig == null) {
                // A null parse result leaves samplingConfig unchanged.
                return;
            }

            this.samplingConfig = samplingConfig;

            if ("init".equals(opportunity)) {
                // The cold-start cache is built only on the first parse, since later parses pass
                // "onConfigChanged".
                parseColdStartOnlyConfig();
            }
        } catch (Throwable e) {
            // A throw here is logged; if it happens before the assignment, the earlier config
            // stays in place.
            Logger.e("PddReport.PMMSamplingManager", "parsePMMSamplingConfig throw " + e);
        }
    }

    /**
     * 预先计算并缓存仅在冷启动时采样的结果
     */
    private void parseColdStartOnlyConfig() {
        // Only these four types are scanned for coldStartOnlyList.
        cacheColdStartOnly("100");
        cacheColdStartOnly("200");
        cacheColdStartOnly("201");
        cacheColdStartOnly("400");
        Logger.i("PddReport.PMMSamplingManager", "parseColdStartOnlyConfig: " + coldStartSamplingCache);
    }

    private void cacheColdStartOnly(String type) {
        PMMModelConfig config = getModelConfig(type);
        if (config == null) {
            return;
        }

        List<String> coldStartOnlyList = config.getColdStartOnlyList();
        if (EmptyCheckUtils.isEmpty(coldStartOnlyList)) {
            return;
        }

        Iterator iterator = NullSafeOps.safeListIterator(coldStartOnlyList);
        while (iterator.hasNext()) {
            String samplingId = (String) iterator.next();
            // 缓存冷启动采样结果
            Pair<Boolean, Integer> coldStartResult = computeSamplingResult(type, samplingId, 10000);
            String samplingKey = buildSamplingKey(type, samplingId);
            NullSafeOps.safeMapPut(coldStartSamplingCache, samplingKey, coldStartResult);
        }
    }

    /**
     * Runs the gates in order and stops at the first miss. Example: global 5000 gives globalRatio
     * 2, a type-400 rate of 2000 gives customRatio 5, and an id rate of 100 gives selfRatio 100.
     * If every gate passes, the result is (hit, 1000).
     */
    private Pair<Boolean, Integer> computeSamplingResult(String type, String id, int rate) {
        PMMModelConfig config = getModelConfig(type);

        // 找不到config配置时不丢上报
        if (config == null) {
            // With no config for the type, the report is kept at ratio 1.
            return new Pair<>(true, 1);
        }

        int globalRatio = 1;
        // 检查全局采样率，若id未配置忽略全局采样率，则需要跑全局采样逻辑
        if (!config.isIgnoreGlobalSampling(id)) {
            int globalSamplingRate = config.getGlobalSamplingRate();
            // Returning here also avoids a division by zero in the ratio on the next step.
            if (globalSamplingRate == 0) {
                // 全局采样率为0，采样结果为false
                return new Pair<>(false, 0);
            }

            // Example: global 3333 gives Math.round(10000 / 3333.0f) = 3.
            globalRatio = Math.round(10000 / (float) globalSamplingRate);
            if (!SamplingUtil.isInGlobalSampling(globalSamplingRate)) {
                // A miss at the global gate still carries globalRatio, whereas a miss at the
                // custom gate below returns ratio 0.
                return new Pair<>(false, globalRatio);
            }
        }

        int customRatio = 1;
        // The custom gate applies only to type 400 with a rate from 0 to 10000. Any other rate
        // skips the gate and leaves customRatio at 1.
        if (NullSafeOps.safeStringEquals("400", type) && rate >= 0 && rate <= 10000) {
            if (rate == 0) {
                // 自定义采样率为0，采样结果为false
                return new Pair<>(false, 0);
            }

            if (!SamplingUtil.isInCustomSampling(rate)) {
                return new Pair<>(false, 0);
            }

            customRatio = Math.round(10000 / (float) rate);
        }

        int samplingRate = config.getSamplingRate(id);
        // A per-id rate of 0 drops the report and avoids dividing by zero for selfRatio.
        if (samplingRate == 0) {
            return new Pair<>(false, globalRatio);
        }

        SamplingStrategyParams samplingStrategyParams = config.getSamplingStrategyParams(id);
        // 按ID指定采样策略的采样算法，未指定时使用default策略
        if (samplingStrategyParams == null) {
            // The fallback looks up the id "default". SamplingRateConfig and
            // ResourceSamplingConfig treat it as a plain map key, while CustomErrorSamplingConfig
            // treats it specially.
            samplingStrategyParams = config.getSamplingStrategyParams("default");
        }

        // With no strategy, day sampling by pid is used. The algorithm "random" draws a fresh
        // value on every call. Any other strategy hashes with its own identity and salts, so the
        // result is stable within a time segment.
        boolean rateSelected = samplingStrategyParams == null ?
                SamplingUtil.isInDaySampling(samplingRate) :
                NullSafeOps.safeStringEquals("random", samplingStrategyParams.algorithm) ?
                        SamplingUtil.isRandomHit(samplingRate) :
                        SamplingUtil.isInSampling(samplingRate, samplingStrategyParams.fixedSalt, samplingStrategyParams.identity, samplingStrategyParams.variableSalt);

        // Computed whether or not the id was selected. Example: 2500 gives 4, and 8000 gives
        // Math.round(1.25f) = 1.
        int selfRatio = Math.round(10000 / (float) samplingRate);

        return new Pair<>(rateSelected, globalRatio * customRatio * selfRatio);
    }

    private String buildSamplingKey(String type, String samplingId) {
        // For type 502 the id already contains "#", so the key becomes e.g. "502#net#404"; it only
        // serves as a cache key.
        return type + "#" + samplingId;
    }

    private PMMModelConfig getModelConfig(String type) {
        if (samplingConfig == null) {
            return null;
        }

        // A null type makes the switch throw when a config is loaded, which isPMMInSampling
        // catches and turns into (true, 1).
        switch (type) {
            case "100":
                return samplingConfig.getApiConfig();
            case "200":
                return samplingConfig.getAppPageConfig();
            case "201":
                return samplingConfig.getWebPageConfig();
            case "300":
                return samplingConfig.getPicResConfig();
            case "301":
                return samplingConfig.getFileResConfig();
            case "302":
                return samplingConfig.getVideoResConfig();
            case "400":
                return samplingConfig.getDefinedConfig();
            case "500":
                return samplingConfig.getApiErrorConfig();
            case "501":
                return samplingConfig.getResourceErrorConfig();
            case "502":
                return samplingConfig.getCustomErrorConfig();
            case "600":
                return samplingConfig.getFrontLogConfig();
            case "CONN_ACCESS":
                return samplingConfig.getConnAccessConfig();
            default:
                // Unknown types yield null, which computeSamplingResult treats as keep with ratio
                // 1.
                return null;
        }
    }

    /**
     * 基于Configuration配置的采样收敛逻辑
     *
     * @param type     PMM数据上报类型
     * @param id       数据采样标识ID，不同数据类型有不同采样ID类型（包括 API 接口 / 页面路径 / 自定义埋点等）
     * @param rate     初始采样率
     * @return 是否命中采样以及采样倍率
     */
    public Pair<Boolean, Integer> isPMMInSampling(String type, String id, int rate) {
        boolean isInSampling = false;

        try {
            if (TextUtils.isEmpty(id)) {
                // An empty or null id is dropped with ratio 0 before any other check.
                return new Pair<>(false, 0);
            }

            // 关闭采样时无需计算直接通过
            if (closeSampling) {
                return new Pair<>(true, 1);
            }

            // 优先使用冷启动缓存的采样结果
            String samplingKey = buildSamplingKey(type, id);
            Pair<Boolean, Integer> coldStartResult = (Pair<Boolean, Integer>) NullSafeOps.safeMapGet(coldStartSamplingCache, samplingKey);
            if (coldStartResult != null) {
                // A cached cold-start result wins even if the config has changed since init.
                return coldStartResult;
            }

            return computeSamplingResult(type, id, rate);
        } catch (Exception e) {
            // Any exception keeps the report, returning (true, 1) below.
            isInSampling = true;
            Logger.e("PddReport.PMMSamplingManager", "isPMMInSampling throw e, type: %s, id: %s", type, id);
        }

        return new Pair<>(isInSampling, 1);
    }
}
