/*
 * Reads tuning values from RemoteConfig on every call, with no caching, and parses them with
 * NumberUtils2. Each getter supplies its own default string, so an absent key still yields a
 * value. Four getters also log the raw string under one shared tag.
 */
package com.valdanor.pinduoduo.power_monitor.utils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;

/**
 * 配置工具类
 */
public class NetSpeedUtils {

    /**
     * Default is 5000 ms before collection starts.
     */
    public static long getCalDelayInitMills() {
        String defaultDelayMills = RemoteConfig.getInstance().getStringWithDefault(
                "power_collect_delay_init_mills",
                "5000"
        );
        Logger.i("PowerConfigUtils", "getCalDelayMills == " + defaultDelayMills);
        return NumberUtils2.parseLong(defaultDelayMills);
    }

    /**
     * Default is 30000 ms between collection runs.
     */
    public static long getCalTaskIntervalMills() {
        String intervalMills = RemoteConfig.getInstance().getStringWithDefault(
                "power_collect_task_interval_mills",
                "30000"
        );
        Logger.i("PowerConfigUtils", "getCalTaskIntervalMills == " + intervalMills);
        return NumberUtils2.parseLong(intervalMills);
    }

    /**
     * The value comes from the report interval key, with a default of 20000 ms.
     */
    public static long getReportDelayInitMills() {
        String defaultIntervalMills = RemoteConfig.getInstance().getStringWithDefault(
                "power_report_interval_mills",
                "20000"
        );
        Logger.i("PowerConfigUtils", "getReportDelayInitMills == " + defaultIntervalMills);
        return NumberUtils2.parseLong(defaultIntervalMills);
    }

    /**
     * Default is 20, parsed as an int.
     */
    public static int getRecordMaxValueMills() {
        String mills = RemoteConfig.getInstance().getStringWithDefault(
                "power_record_max_value",
                "20"
        );
        Logger.i("PowerConfigUtils", "getRecordMaxValueMills == " + mills);
        return NumberUtils2.parseInt(mills);
    }

    public static int getNetSpeedScale() {
        String speedScale = RemoteConfig.getInstance().getStringWithDefault(
                "power_net_speed_scale_6790",
                "2"
        );
        return NumberUtils2.parseInt(speedScale);
    }

    /**
     * Returned unparsed. The default is an empty string, so callers must handle the empty case
     * before parsing.
     */
    public static String getExceedConfig() {
        return RemoteConfig.getInstance().getStringWithDefault(
                "power_exceed_config_6820",
                ""
        );
    }

    /**
     * Default is 1. This value and the speed scale are not logged.
     */
    public static int getFilterThreshold() {
        String threshold = RemoteConfig.getInstance().getStringWithDefault(
                "power_filter_threshold_6830",
                "1"
        );
        return NumberUtils2.parseInt(threshold);
    }
}
