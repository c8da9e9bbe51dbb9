/*
 * Supplies device scores and holds two device-tier thresholds through a lazily built singleton.
 * The first getInstance call runs the constructor. The constructor parses a JSON config, falls
 * back to a default DeviceThresholdConfig when parsing yields null, and then lets non-empty AB
 * experiment values override each threshold. The thresholds are static fields, so they hold their
 * values only after that first getInstance. getScores does not read the thresholds; it builds its
 * map from Minos scores.
 */
package com.valdanor.pinduoduo.minos;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.minos.config.DeviceThresholdConfig;
import com.valdanor.pinduoduo.minos.v2.Minos;

import java.util.HashMap;
import java.util.Map;

public class DeviceJudge {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor has finished.
     */
    private static volatile DeviceJudge instance = null;

    private static DeviceThresholdConfig lowDeviceConfig;

    private static int lowDeviceThreshold;

    private static int highDeviceThreshold;

    private DeviceJudge() {
        lowDeviceConfig = JsonFormatUtils.fromJson(Configuration.getInstance().getConfiguration(
                "minos.device_judge_config", ""), DeviceThresholdConfig.class);
        // When fromJson yields null, a default-constructed config is used so the threshold getters
        // below never run on null.
        if (lowDeviceConfig == null) {
            lowDeviceConfig = new DeviceThresholdConfig();
            Logger.i("Minos.DeviceJudgeUtil", "lowDeviceConfig is null, use default config");
        }

        lowDeviceThreshold = lowDeviceConfig.getLowDeviceThreshold();
        highDeviceThreshold = lowDeviceConfig.getHighDeviceThreshold();
        Logger.i("Minos.DeviceJudgeUtil", "deviceThreshold from config: low: %d, high: %d",
                lowDeviceThreshold, highDeviceThreshold);

        // The AB value replaces the config threshold only when it is non-null and non-empty; it is
        // parsed with NumberUtils2.parseInt, given 2 as its second argument.
        String ruleTypeLowEnd = AbTest.instance().getExpValue("ab_minos_low_end_rate_7180", "");
        if (ruleTypeLowEnd != null && !ruleTypeLowEnd.isEmpty()) {
            lowDeviceThreshold = NumberUtils2.parseInt(ruleTypeLowEnd, 2);
            Logger.i("Minos.DeviceJudgeUtil", "lowDeviceThreshold from abtest: %d", lowDeviceThreshold);
        }

        String ruleTypeSuperLowEnd = AbTest.instance().getExpValue("ab_minos_high_end_threshold_7210", "");
        if (ruleTypeSuperLowEnd != null && !ruleTypeSuperLowEnd.isEmpty()) {
            // Same override rule for the high threshold, with 8 as the second parseInt argument.
            highDeviceThreshold = NumberUtils2.parseInt(ruleTypeSuperLowEnd, 8);
            Logger.i("Minos.DeviceJudgeUtil", "highDeviceThreshold from abtest: %d", highDeviceThreshold);
        }
    }

    public static DeviceJudge getInstance() {
        if (instance == null) {
            synchronized (DeviceJudge.class) {
                if (instance == null) {
                    instance = new DeviceJudge();
                }
            }
        }
        return instance;
    }

    /**
     * CPU offline and online task scores come from Minos.getScore, while gpu_score and
     * memory_score are always the fixed value -2.
     */
    public Map<String, Long> getScores() {
        Map<String, Long> scores = new HashMap<>();
        NullSafeOps.put(scores, "default_score", (long) Minos.getScore("CPUOfflineTask#1"));
        NullSafeOps.put(scores, "cpu_score", (long) Minos.getScore("CPUOnlineTask#1"));
        NullSafeOps.put(scores, "gpu_score", -2L);
        NullSafeOps.put(scores, "memory_score", -2L);
        return scores;
    }
}
