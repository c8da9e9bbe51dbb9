/*
 * Builds flat string maps that describe a dynamic library fetch result and sends them through
 * PmmReportUtil.reportPmmAll. The success and failure builders fill "event", "so_name" and
 * "success", and failures also add both error texts and the code. reportCommon then adds device
 * architecture fields and sends the maps, plus empty ones, under one fixed id.
 */
package com.valdanor.station.dynamicso;

import android.app.PddActivityThread;
import android.util.Log;

import com.melvetor.android.common.util.DeviceUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;

public class DySoReportUtil {
    /**
     * 上报失败数据
     */
    public static void reportFetchFailure(String name, String msg, int dySoErrorCode, String dySoErrorMsg) {
        HashMap<String, String> strMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(strMap, "event", "dyso_fetch_result");
        NullSafeOps.safeHashMapPut(strMap, "success", String.valueOf(false));
        NullSafeOps.safeHashMapPut(strMap, "so_name", name);
        NullSafeOps.safeHashMapPut(strMap, "error_msg", msg);
        // The int code becomes text so it fits the string map, e.g. 404 becomes "404".
        NullSafeOps.safeHashMapPut(strMap, "error_code", dySoErrorCode + "");
        NullSafeOps.safeHashMapPut(strMap, "dyso_error_msg", dySoErrorMsg);

        // Failure reports carry no numeric metrics, so both extra maps are empty.
        reportCommon(strMap, new HashMap<>(), new HashMap<>());
    }

    /**
     * 上报成功数据
     */
    public static void reportFetchSuccess(String name) {
        HashMap<String, String> strMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(strMap, "event", "dyso_fetch_result");
        NullSafeOps.safeHashMapPut(strMap, "so_name", name);
        NullSafeOps.safeHashMapPut(strMap, "success", String.valueOf(true));

        reportCommon(strMap, new HashMap<>(), new HashMap<>());
    }

    /**
     * 公共上报
     */
    public static void reportCommon(HashMap<String, String> strMap,
                                    HashMap<String, String> longMap,
                                    HashMap<String, Long> longLongMap) {
        // Device lookups are guarded, so a failure there is only logged and the report is still
        // sent without apkArch or isCpu64Bit. strMap is the caller's map and is changed in place.
        try {
            strMap.put("apkArch", DeviceUtils.getApkArch(PddActivityThread.getApplication()));
            strMap.put("isCpu64Bit", DeviceUtils.isCpu64Bit() ? "1" : "0");
        } catch (Exception e) {
            PLog.e("DySoReportUtil", Log.getStackTraceString(e));
        }
        PmmReportUtil.reportPmmAll(
                91987,
                strMap,
                longMap,
                longLongMap,
                new HashMap<>()
        );
    }
}
