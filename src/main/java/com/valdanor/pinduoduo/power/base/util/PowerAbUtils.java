/*
 * Static feature switches for the power monitor. Each one reads a single named experiment key
 * through AbTest.isTrue, passing a literal boolean as the second argument; most pass false. Many
 * switches also return true whenever NewAppConfig.debuggable() is true, and because of
 * short-circuiting the experiment is then never queried. The rest depend only on the experiment.
 * From isPowerToNetEnabled onward, every switch writes its result to the log under the
 * PowerAbUtils tag, so each call produces one log line.
 */
package com.valdanor.pinduoduo.power.base.util;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;

public class PowerAbUtils {

    /**
     * Has no debuggable override, so debug builds also follow the experiment.
     */
    public static boolean isExcludePluginBattery() {
       return AbTest.isTrue("power_exclude_plugin_battery_6800",false);
    }

    public static boolean isSysThermalEnabled() {
        // On debuggable builds the || returns true before AbTest is consulted.
        return NewAppConfig.debuggable() || AbTest.isTrue("power_enable_sys_thermal_6800",false);
    }

    /**
     * Has no debuggable override, unlike the trace switches around it.
     */
    public static boolean isBizDistributeConsumerEnabled() {
        return AbTest.isTrue("power_enable_biz_distribute_consumer_6800",false);
    }

    public static boolean isWakelockTraceEnabled() {
        return NewAppConfig.debuggable() || AbTest.isTrue("power_enable_wakelock_trace_6800",false);
    }

    public static boolean isSensorTraceEnabled() {
        return NewAppConfig.debuggable() || AbTest.isTrue("power_enable_sensor_trace_6800",false);
    }

    public static boolean isAlarmTraceEnabled() {
        return NewAppConfig.debuggable() || AbTest.isTrue("power_enable_alarm_trace_6800",false);
    }

    public static boolean isLevelDataReportEnabled() {
        return NewAppConfig.debuggable() || AbTest.isTrue("power_enable_level_data_report_6800",false);
    }

    public static boolean isPowerRecordEnabled() {
        return NewAppConfig.debuggable() || AbTest.isTrue("power_enable_power_record_6800",false);
    }

    public static boolean isExceedMonitorEnabled() {
        return NewAppConfig.debuggable() || AbTest.isTrue("power_enable_exceed_monitor_6820",false);
    }

    public static boolean isPowerToNetEnabled() {
        // Evaluated once per call and logged before returning, so the log shows exactly what
        // callers received.
        boolean enablePowerToNet = NewAppConfig.debuggable() || AbTest.isTrue("power_enable_power_to_net_6850",false);
        Logger.i("PowerAbUtils","enablePowerToNet == " + enablePowerToNet);
        return enablePowerToNet;
    }

    public static boolean isEventUnregisterFixEnabled() {
        // Passes true as AbTest's second argument, and debuggable builds force it on as well.
        boolean fixEventUnregister = NewAppConfig.debuggable() || AbTest.isTrue("power_enable_fix_event_unregister_6870",true);
        Logger.i("PowerAbUtils","fixEventUnregister == " + fixEventUnregister);
        return fixEventUnregister;
    }

    public static boolean isOpCheckNetReqEnabled() {
        // Has no debuggable override: debug builds follow the experiment value too.
        boolean enableOpCheckNetReq = AbTest.isTrue("power_enable_op_check_net_req_6870",false);
        Logger.i("PowerAbUtils","enableOpCheckNetReq == " + enableOpCheckNetReq);
        return enableOpCheckNetReq;
    }

    public static boolean isAllLevelMonitorEnabled() {
        boolean enableAllLevelMonitor = NewAppConfig.debuggable() || AbTest.isTrue("power_enable_all_level_monitor_6870",false);
        Logger.i("PowerAbUtils","enableAllLevelMonitor == " + enableAllLevelMonitor);
        return enableAllLevelMonitor;
    }

    public static boolean isPrintLogConsumerEnabled() {
        // Passes true to AbTest, and debuggable builds also force it on.
        boolean enablePrintLogConsumer = NewAppConfig.debuggable() || AbTest.isTrue("power_enable_print_log_consumer_6870",true);
        Logger.i("PowerAbUtils","enablePrintLogConsumer == " + enablePrintLogConsumer);
        return enablePrintLogConsumer;
    }

    public static boolean isChangeContributeDataEnabled() {
        // Passes true to AbTest and has no debuggable override.
        boolean enableChangeContributeData = AbTest.isTrue("power_enable_change_contribute_data_6870",true);
        Logger.i("PowerAbUtils","enableChangeContributeData == " + enableChangeContributeData);
        return enableChangeContributeData;
    }

    public static boolean isAddWakelockFeatureEnabled() {
        // Passes false and has no debuggable override, so it is on only if the experiment says so.
        boolean addWakelockFeature = AbTest.isTrue("power_add_wakelock_feature_6930",false);
        Logger.i("PowerAbUtils","addWakelockFeature == " + addWakelockFeature);
        return addWakelockFeature;
    }

    public static boolean isFrameReportErrorEnabled() {
        boolean enableFrameReportError = AbTest.isTrue("power_enable_frame_report_error_6930",false);
        Logger.i("PowerAbUtils","enableFrameReportError == " + enableFrameReportError);
        return enableFrameReportError;
    }

    public static boolean isFormatEventTimeEnabled() {
        // Passes true to AbTest and has no debuggable override.
        boolean enableFormatEventTime = AbTest.isTrue("power_enable_format_event_time_6950",true);
        Logger.i("PowerAbUtils","enableFormatEventTime == " + enableFormatEventTime);
        return enableFormatEventTime;
    }

    public static boolean isAddExceedFlagEnabled() {
        // Passes true to AbTest and has no debuggable override.
        boolean enableAddExceedFlag = AbTest.isTrue("power_enable_add_exceed_flag_6950",true);
        Logger.i("PowerAbUtils","enableAddExceedFlag == " + enableAddExceedFlag);
        return enableAddExceedFlag;
    }

    public static boolean isSplitReportAttributionEnabled() {
        // Passes false and has no debuggable override.
        boolean enableSplitReportAttribution = AbTest.isTrue("power_enable_split_report_attributions_6950",false);
        Logger.i("PowerAbUtils","enableSplitReportAttribution == " + enableSplitReportAttribution);
        return enableSplitReportAttribution;
    }
}
