/*
 * Checks a camera business id against a fixed set of known ids. isRegisteredBusinessId is the
 * membership test, and verifyBusinessId builds on it. For an id outside the set, verifyBusinessId
 * logs an error in debuggable builds. In other builds it logs a stack trace and reports the id.
 */
package com.valdanor.pdd_av_foundation.androidcamera.util;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.CameraReporter;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;

public class CameraBizUtil {
    /**
     * Returns true when one of the listed ids matches through NullSafeOps.safeStringEquals,
     * stopping at the first match; null returns false before any comparison.
     */
    public static boolean isRegisteredBusinessId(String businessId) {
        if (businessId == null) {
            return false;
        }

        return NullSafeOps.safeStringEquals("pdd_capture", businessId)
                || NullSafeOps.safeStringEquals("magic_video", businessId)
                || NullSafeOps.safeStringEquals("pdd_live_publish", businessId)
                || NullSafeOps.safeStringEquals("publish_cover", businessId)
                || NullSafeOps.safeStringEquals("pdd_mix_capture", businessId)
                || NullSafeOps.safeStringEquals("live_audience_mic", businessId)
                || NullSafeOps.safeStringEquals("comment", businessId)
                || NullSafeOps.safeStringEquals("face_anti_spoofing", businessId)
                || NullSafeOps.safeStringEquals("face_recog_v1", businessId)
                || NullSafeOps.safeStringEquals("face_recog_v2", businessId)
                || NullSafeOps.safeStringEquals("face_recog", businessId)
                || NullSafeOps.safeStringEquals("image_search", businessId)
                || NullSafeOps.safeStringEquals("qr_scan", businessId)
                || NullSafeOps.safeStringEquals("app_chat", businessId)
                || NullSafeOps.safeStringEquals("wallet_ocr", businessId)
                || NullSafeOps.safeStringEquals("timeline_magic_photo", businessId)
                || NullSafeOps.safeStringEquals("timeline_mood_video", businessId)
                || NullSafeOps.safeStringEquals("timeline_topic", businessId)
                || NullSafeOps.safeStringEquals("common_camera", businessId)
                || NullSafeOps.safeStringEquals("merchant", businessId)
                || NullSafeOps.safeStringEquals("station_ocr", businessId)
                || NullSafeOps.safeStringEquals("rtc_video_chat", businessId);
    }

    public static void verifyBusinessId(String bizId) {
        // A null id is accepted silently, so only a non-null id outside the set reaches the
        // logging and reporting below.
        if (bizId == null || isRegisteredBusinessId(bizId)) {
            return;
        }

        if (NewAppConfig.debuggable()) {
            Logger.e("CameraBizUtil", "verifyBusinessId: not registered");
        } else {
            // The new Throwable is only passed to the logger to capture the caller's stack; it is
            // never thrown.
            Logger.i("CameraBizUtil", "setBusinessId unregistered, stack trace is ", new Throwable());

            // Reporting happens only in non-debuggable builds; debuggable builds just log the
            // error.
            CameraReporter.reportIllegalBiz(bizId);
        }
    }
}
