package com.valdanor.station.util;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports how a station camera page's open ended ("success", "fail" or "no_surface") with the
 * camera's error code, in the camera's report group (90469, as the camera core's own reporter).
 */
public class CameraReporter {

    private static final int CAMERA_GROUP_ID = 90469;

    public static void reportOpenResult(int code, String result) {
        Map<String, String> tagsMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagsMap, "event", "open_result");
        NullSafeOps.safeMapPut(tagsMap, "result", result);
        Map<String, String> extrasMap = new HashMap<>();
        NullSafeOps.safeMapPut(extrasMap, "error_code", String.valueOf(code));
        PmmReportUtil.reportPmm(CAMERA_GROUP_ID, tagsMap, extrasMap);
    }
}
