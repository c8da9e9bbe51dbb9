/*
 * Reads on/off switches from config-center experiments, forced on in debug builds. The two
 * recorder flags are computed on first use and cached in static Boolean fields for the rest of the
 * process, so later config changes are not seen; patrolReportMetaInfo reads the config on every
 * call.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.melvetor.android.common.build.AppBuildInfo;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class VitaAB {
    private static Boolean ENABLE_VITA_ACCESS;
    private static Boolean ENABLE_VITA_VERSION;

    public static boolean enableVitaAccessRecorder() {
        if (ENABLE_VITA_ACCESS == null) {
            // When DEBUG is true the || short-circuits and the config center is never queried.
            ENABLE_VITA_ACCESS = AppBuildInfo.DEBUG || SafeCalls.parseBooleanSafely(VitaContext.getConfigCenter().getExpValue("ab_vita_access_recorder_6490", "false"));
        }

        return UnboxGuard.isTrue(ENABLE_VITA_ACCESS);
    }

    public static boolean enableVitaVersionRecorder() {
        if (ENABLE_VITA_VERSION == null) {
            ENABLE_VITA_VERSION = AppBuildInfo.DEBUG || SafeCalls.parseBooleanSafely(VitaContext.getConfigCenter().getExpValue("ab_vita_version_recorder_6490", "false"));
        }

        return UnboxGuard.isTrue(ENABLE_VITA_VERSION);
    }

    public static boolean patrolReportMetaInfo() {
        return AppBuildInfo.DEBUG || SafeCalls.parseBooleanSafely(VitaContext.getConfigCenter().getExpValue("ab_vita_patrol_report_meta_info_6580", "false"));
    }
}
