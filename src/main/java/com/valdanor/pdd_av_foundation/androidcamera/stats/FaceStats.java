/*
 * Tracks blur and brightness samples for faces in a few capture scenes, decides when a face calls
 * for refocusing, and reports counters. shouldFocus feeds the first face's values into recordBlur
 * and recordBrightness, then compares rects through overlapRatio against the last seen face and
 * the last focused face. Totals kept since construction feed getFaceStats, while the stream fields
 * feed getStreamStats, which clears them on each of its calls. Every public method except setScene
 * does nothing, or returns false or an empty map, unless the scene is one of the four in
 * isEnabledScene.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

import android.graphics.RectF;
import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceStats {

    /**
     * These thresholds are static, so a constructor that finds a config overwrites the defaults
     * for every instance.
     */
    private static float faceFollowThresh = 0.95f;
    private static float faceMoveThresh = 0.7f;
    private static float faceBlurLevelThresh = 3.5f;
    private static float focusIntervalThresh = 5000;
    private static float faceBlurFollowCountThresh = 5;
    private static int faceBrightAbnormalCountThresh = 8;
    private static float faceBrightNegativeThresh = -50;
    private static float faceBrightPositiveThresh = 50;
    private static float faceAttrSkipFrame = 5;

    /**
     * Counts consecutive checked frames that have a below-threshold blur on a face that stays in
     * place; resetFocusState clears it.
     */
    private int stableFaceCount = 0;
    /**
     * Counts a run of consecutive dark or bright frames; one in-range brightness sets it back to
     * zero.
     */
    private int abnormalBrightFrames = 0;

    private long lastFocusTime = 0;   //最后一次对焦的时间,本方法检测人脸是否需要对焦时的时间戳（毫秒）
    private RectF lastFocusRect = null; //最后一次对焦的人脸边框
    private RectF lastFaceRect = null;  //上一个缓存的人脸边框rect
    /**
     * The counters without the stream prefix are totals kept for the life of the object, while the
     * stream ones cover only the span since the last getStreamStats call.
     */
    private long blurCount = 0;
    private long darkCount = 0;
    private long brightCount = 0;
    private long totalFaceCount = 0;
    private long totalFocusCount = 0;
    private long skipFrameCount = 0;

    /**
     * The minimum starts at 100 and the maximum at 0 (127 and -128 for brightness), so the first
     * sample within those bounds replaces both.
     */
    private float streamMinBlur = 100;
    private float streamMaxBlur = 0;
    private long streamBlurCount = 0;
    private float blurSum = 0;
    private float streamMaxBright = -128;
    private float streamMinBright = 127;
    private long streamDarkCount = 0;
    private long streamBrightCount = 0;
    private float brightSum = 0;
    private long streamFrameCount = 0;

    private String scene = null;

    /**
     * Reads the thresholds from the dynamic config singleton; without a config the static values
     * stay as they are.
     */
    public FaceStats() {
        CameraInnerConfig cameraInnerConfig = CameraDynamicConfigManager.getInstance().getCameraInnerConfig();
        if (cameraInnerConfig != null) {
            faceFollowThresh = cameraInnerConfig.getFaceFollowThresh();
            faceMoveThresh = cameraInnerConfig.getFaceMoveThresh();
            faceBlurLevelThresh = cameraInnerConfig.getFaceBlurLevelThresh();
            focusIntervalThresh = cameraInnerConfig.getFocusIntervalThresh();
            faceBlurFollowCountThresh = cameraInnerConfig.getFaceBlurFollowCountThresh();
            faceBrightAbnormalCountThresh = cameraInnerConfig.getFaceBrightAbnormalCountThresh();
            faceBrightNegativeThresh = cameraInnerConfig.getFaceBrightNegativeThresh();
            faceBrightPositiveThresh = cameraInnerConfig.getFaceBrightPositiveThresh();
            faceAttrSkipFrame = cameraInnerConfig.getFaceAttrSkipFrame();
        }
    }

    private boolean isEnabledScene() {
        return NullSafeOps.safeStringEquals("pdd_capture", scene) || NullSafeOps.safeStringEquals("magic_video", scene) ||
                NullSafeOps.safeStringEquals("pdd_live_publish", scene) || NullSafeOps.safeStringEquals("merchant", scene);
    }

    private void recordBlur(float blur) {
        // Values under faceBlurLevelThresh count as blurred frames in both the total and the
        // stream counters.
        if (blur < faceBlurLevelThresh) {
            blurCount += 1;
            streamBlurCount += 1;
        }
        // Minimum and maximum are checked separately, so a single sample can update both.
        if (blur < streamMinBlur) {
            streamMinBlur = blur;
        }
        if (blur > streamMaxBlur) {
            streamMaxBlur = blur;
        }
        blurSum += blur;
    }

    private void recordBrightness(float brightness) {
        // With the default thresholds, a value of -60 counts as dark and 60 as bright, and each
        // adds to the run, while 0 ends the run.
        if (brightness < faceBrightNegativeThresh) {
            darkCount += 1;
            streamDarkCount += 1;
            abnormalBrightFrames++;
        } else if (brightness > faceBrightPositiveThresh) {
            brightCount += 1;
            streamBrightCount += 1;
            abnormalBrightFrames++;
        } else {
            abnormalBrightFrames = 0;
        }
        if (brightness < streamMinBright) {
            streamMinBright = brightness;
        }
        if (brightness > streamMaxBright) {
            streamMaxBright = brightness;
        }
        brightSum += brightness;
    }

    // Mean of both rect areas relative to the area of their bounding box.
    private float overlapRatio(RectF rect1, RectF rect2) {
        if (rect1 == null || rect2 == null) {
            return 0.0f;
        }

        float totalX = Math.max(rect1.right, rect2.right) - Math.min(rect1.left, rect2.left);
        float totalY = Math.max(rect1.bottom, rect2.bottom) - Math.min(rect1.top, rect2.top);
        float total = totalX * totalY;
        float area1 = (rect1.right - rect1.left) * (rect1.bottom - rect1.top);
        float area2 = (rect2.right - rect2.left) * (rect2.bottom - rect2.top);

        // A null or degenerate rect yields 0, so with the default thresholds isSameFace is false
        // and isFaceMoved is true; this lets the first focus happen while lastFocusRect is still
        // null.
        if ((total < 0.001) || (area1 < 0.001) || (area2 < 0.001)) {
            return 0;
        }
        // Identical rects give 1, while (0,0,10,10) and (5,0,15,10) give (100+100)/150/2 ≈ 0.67,
        // which is under the default move threshold of 0.7.
        return (area1 + area2) / total / (float) 2.0;
    }

    private boolean isSameFace(RectF rect1, RectF rect2) {
        return overlapRatio(rect1, rect2) > faceFollowThresh;
    }

    private boolean isFaceMoved(RectF rect1, RectF rect2) {
        return overlapRatio(rect1, rect2) < faceMoveThresh;
    }

    private void resetFocusState() {
        stableFaceCount = 0;
        abnormalBrightFrames = 0;
        lastFaceRect = null;
    }

    private void resetStreamStats() {
        streamMinBlur = 100;
        streamMaxBlur = 0;
        streamBlurCount = 0;
        blurSum = 0;
        streamMaxBright = -128;
        streamMinBright = 127;
        streamDarkCount = 0;
        streamBrightCount = 0;
        brightSum = 0;
        streamFrameCount = 0;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    /**
     * The counter is never reset, so in an enabled scene the first faceAttrSkipFrame calls return
     * false (5 with the default), and every later call returns true.
     */
    public boolean shouldSkipAttrFrame() {
        if (isEnabledScene()) {
            skipFrameCount += 1;
            return skipFrameCount > faceAttrSkipFrame;
        }
        return false;
    }

    /**
     * Only index 0 of each list is used. Samples are recorded on every valid call, but the
     * stability and trigger checks run only once focusIntervalThresh ms have passed since the last
     * focus, or since the first call.
     */
    public boolean shouldFocus(List<RectF> rects, List<Float> blurs, List<Float> bright) {
        if (!isEnabledScene()) {
            return false;
        }

        // An empty input clears the run counters and lastFaceRect, so a face missing for one frame
        // restarts the stability count.
        if (rects == null || rects.isEmpty() || blurs.isEmpty() || bright.isEmpty()) {
            resetFocusState();
            return false;   // wrong parameter
        }

        long now = SystemClock.elapsedRealtime();
        if (lastFocusTime == 0) {   /*第一次开启直接更新时间并不再触发对焦*/
            lastFocusTime = now;
        }

        // Samples are recorded before the interval check, so brightness runs keep growing while
        // focus is held off and can trigger on the first frame after the interval ends.
        recordBlur(UnboxGuard.unboxFloat(NullSafeOps.safeListGet(blurs, 0)));
        recordBrightness(UnboxGuard.unboxFloat(NullSafeOps.safeListGet(bright, 0)));
        totalFaceCount += 1;
        streamFrameCount += 1;

        if ((now - lastFocusTime) < focusIntervalThresh) {
            return false;   //距上一次对焦时间超过配置时间时才进行判断
        }

        // After a reset lastFaceRect is null, so the first checked frame only stores the rect, and
        // the count starts on the next one.
        if (UnboxGuard.unboxFloat(NullSafeOps.safeListGet(blurs, 0)) < faceBlurLevelThresh &&
                isSameFace(lastFaceRect, NullSafeOps.safeListGet(rects, 0))) {  //与上一帧人脸框没有明显移动，并且模糊值低于阈值
            stableFaceCount++;
        } else {
            stableFaceCount = 0;
        }

        lastFaceRect = NullSafeOps.safeListGet(rects, 0);

        // Focus triggers when more than faceBlurFollowCountThresh consecutive blurred frames of a
        // still face (6 with the default 5) lie away from the last focused rect, or after more
        // than faceBrightAbnormalCountThresh abnormal brightness frames in a row (9 with the
        // default 8).
        if ((stableFaceCount > faceBlurFollowCountThresh && isFaceMoved(lastFocusRect, NullSafeOps.safeListGet(rects, 0))) ||
                (abnormalBrightFrames > faceBrightAbnormalCountThresh)) {
            lastFocusTime = now;
            lastFocusRect = NullSafeOps.safeListGet(rects, 0);
            totalFocusCount += 1;
            // Clears the run counters, so the next trigger needs a fresh run.
            resetFocusState();
            return true;
        } else {
            return false;
        }
    }

    public Map<String, Float> getFaceStats() {
        Map<String, Float> dataMap = new HashMap<>();
        if (isEnabledScene()) {
            NullSafeOps.safeMapPut(dataMap, "total_face_count", (float) totalFaceCount);
            NullSafeOps.safeMapPut(dataMap, "total_blur_count", (float) blurCount);
            NullSafeOps.safeMapPut(dataMap, "total_drak_count", (float) darkCount);
            NullSafeOps.safeMapPut(dataMap, "total_bright_count", (float) brightCount);
            // The rates divide by the face count and are 0 before any face has been seen.
            NullSafeOps.safeMapPut(dataMap, "face_blur_rate", totalFaceCount > 0 ? blurCount * 1.0f / totalFaceCount : 0.0f);
            NullSafeOps.safeMapPut(dataMap, "face_dark_rate", totalFaceCount > 0 ? darkCount * 1.0f / totalFaceCount : 0.0f);
            NullSafeOps.safeMapPut(dataMap, "face_bright_rate", totalFaceCount > 0 ? brightCount * 1.0f / totalFaceCount : 0.0f);
            NullSafeOps.safeMapPut(dataMap, "total_focus_count", (float) totalFocusCount);
        }
        return dataMap;
    }

    public Map<String, Float> getStreamStats() {
        Map<String, Float> dataMap = new HashMap<>();
        if (isEnabledScene()) {
            if (streamFrameCount > 0) {
                NullSafeOps.safeMapPut(dataMap, "stream_min_blur_val", streamMinBlur);
                NullSafeOps.safeMapPut(dataMap, "stream_max_blur_val", streamMaxBlur);
                // The averages divide the sums by the frames recorded since the last call.
                NullSafeOps.safeMapPut(dataMap, "stream_avg_blur_val", blurSum / streamFrameCount);
                NullSafeOps.safeMapPut(dataMap, "stream_blur_count", (float) streamBlurCount);
                NullSafeOps.safeMapPut(dataMap, "stream_min_bright_val", streamMinBright);
                NullSafeOps.safeMapPut(dataMap, "stream_max_bright_val", streamMaxBright);
                NullSafeOps.safeMapPut(dataMap, "stream_avg_bright_val", brightSum / streamFrameCount);
                NullSafeOps.safeMapPut(dataMap, "stream_dark_count", (float) streamDarkCount);
                NullSafeOps.safeMapPut(dataMap, "stream_bright_count", (float) streamBrightCount);
                String blur = "\n[reportStreamEvents 90469][blur] min: " + streamMinBlur + " max:" + streamMaxBlur + " avg:" + (blurSum / streamFrameCount) + " count:" + streamBlurCount;
                String bright = "\n[reportStreamEvents 90469][bright] min: " + streamMinBright + " max:" + streamMaxBright + " avg:" + (brightSum / streamFrameCount) + " dark: " + streamDarkCount + " bright:" + streamBrightCount;
                Logger.i("FaceStats", blur + bright);
            }
            // Reading resets the stream window even when no frames came in, so each call reports
            // only the span since the previous one.
            resetStreamStats();
        }
        return dataMap;
    }
}
