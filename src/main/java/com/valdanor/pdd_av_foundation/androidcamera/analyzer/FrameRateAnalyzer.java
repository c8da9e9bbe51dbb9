/*
 * Measures per-frame durations and the frame rate for one pipeline stage. Durations come either
 * from beginFrame/endFrame pairs timed with the elapsed-realtime clock or directly through
 * recordFrame. Each duration is sorted into one of five buckets by configured thresholds.
 * getReport or finishAndReport returns fps plus per-bucket counts and summed durations, then
 * starts a new window. All public methods except isExceptionOccurred synchronize on the instance.
 */
package com.valdanor.pdd_av_foundation.androidcamera.analyzer;

import android.os.SystemClock;

import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FrameRateAnalyzer {

    private int type;
    private int[] thresholds = new int[] { 0, 40, 70, 100, 200 }; // 默认分段阈值，构造时由配置覆盖
    private int[] frameCounts = new int[] { 0, 0, 0, 0, 0 };
    private float[] frameDurations = new float[] { 0, 0, 0, 0, 0 };

    private float frameCount = 0 ;
    private long windowStart = 0;
    private long frameStart = 0;

    private float totalDuration = 0;
    private float validCount = 0;
    private float validDuration = 0;
    private float windowCount = 0;
    private float maxDuration = 0;
    private float minDuration = 0;

    private int recentDropCount = 0; 
    private float lastFps = 0;
    private boolean hasException;
    /**
     * This field is static, so every constructor overwrites it and the last instance built sets
     * the threshold for all instances.
     */
    private static int costExceptionThresh = 3000;

    public FrameRateAnalyzer(int type, CameraInnerConfig config) {
        this.type = type;
        // 类型0、3、4、5使用采集阈值，其余使用渲染检测阈值
        if (type == 0 || type == 3
                || type == 4 || type == 5) {
            thresholds[1] = config.getCaptureLaThresh();
            thresholds[2] = config.getCaptureLbThresh();
            thresholds[3] = config.getCaptureLcThresh();
            thresholds[4] = config.getCaptureLdThresh();
        } else {
            thresholds[1] = config.getRenderDetectLaThresh();
            thresholds[2] = config.getRenderDetectLbThresh();
            thresholds[3] = config.getRenderDetectLcThresh();
            thresholds[4] = config.getRenderDetectLdThresh();
        }
        costExceptionThresh = config.getRenderCostExceptionThresh();
    }

    private HashMap<String, ArrayList<Float>> buildReport() {
        HashMap<String, ArrayList<Float>> result = new HashMap<>();
        ArrayList<Float> resultCounts = new ArrayList<>();
        ArrayList<Float> resultDurations = new ArrayList<>();
        long now = SystemClock.elapsedRealtime();
        long window = windowStart > 0 ? (now - windowStart) : 0;
        // fps is 1000 * frames / window in ms; e.g. 45 frames over 1500 ms gives 30. A window of
        // 200 ms or less, or one never started, reuses the previous fps.
        float fps = window > 200 ? (1000.f * frameCount / (window)) : lastFps;

        frameCount = 0;
        windowStart = now;
        lastFps = fps;
        // recentDropCount holds the frames in the two highest buckets, those above thresholds[3],
        // from the window being reported.
        recentDropCount = SafeCalls.get(frameCounts, 3) + SafeCalls.get(frameCounts, 4);
        for (int i = 0; i < 5; i++) {
            resultCounts.add((float) SafeCalls.get(frameCounts, i));
            resultDurations.add(SafeCalls.floatAt(frameDurations, i));
            frameCounts[i] = 0;
            frameDurations[i] = 0;
        }
        SafeCalls.put(result, "fps",
                new ArrayList<Float>(Arrays.asList(fps)));
        SafeCalls.put(result, "counts", resultCounts);
        SafeCalls.put(result, "durations", resultDurations);
        return result;
    }

    private void recordDuration(int duration) {
        // 时长不大于最低阈值时不计入任何分段
        for (int i = 4; i >= 0; i--) {
            // Scans from the top threshold down and stops at the first one exceeded. With
            // thresholds 0, 40, 70, 100, 200, a duration of 85 lands in bucket 2.
            if (duration > SafeCalls.get(thresholds, i)) {
                frameCounts[i] = SafeCalls.get(frameCounts, i) + 1;
                frameDurations[i] = SafeCalls.floatAt(frameDurations, i) + duration;
                break;
            }
        }
        // frameCount includes durations of zero or less, so they still count toward fps.
        frameCount += 1;

        if (duration > 0) {
            totalDuration += duration;
            validCount += 1;
            validDuration += duration;
            windowCount += 1;
            if (maxDuration < duration) {
                maxDuration = duration;
            }
            if (minDuration == 0 || minDuration > duration) {
                minDuration = duration;

            }
        }
    }

    private void finishPending() {
        if (frameStart > 0) {
            long now = SystemClock.elapsedRealtime();
            int duration = (int) (now - frameStart);
            // Only type 2 flags slow frames, and hasException stays set until reset.
            if (type == 2 && duration > costExceptionThresh) {
                hasException = true;
            }
            recordDuration(duration);
        }
        // Cleared so that an endFrame without a fresh beginFrame records nothing.
        frameStart = 0;
    }

    public synchronized void recordFrame(int duration) {
        // recordFrame starts the fps window on first use, just as beginFrame does.
        if (windowStart == 0) {
            windowStart = SystemClock.elapsedRealtime();
        }
        recordDuration(duration);
    }

    public synchronized void beginFrame() {
        frameStart = SystemClock.elapsedRealtime();
        if (windowStart == 0) {
            windowStart = frameStart;
        }
    }

    public synchronized void endFrame() {
        finishPending();
    }

    public synchronized HashMap<String, ArrayList<Float>> getReport() {
        HashMap<String, ArrayList<Float>> result = buildReport();
        return result;
    }

    public synchronized HashMap<String, ArrayList<Float>> finishAndReport() {
        // Closes a frame that was begun but not ended, so its duration is in this report;
        // getReport leaves such a frame open.
        finishPending();
        return buildReport();
    }

    public synchronized void reset() {
        frameCount = 0;
        windowStart = 0;
        frameStart = 0;

        for (int i = 0; i < 5; ++i) {
            frameCounts[i] = 0;
            frameDurations[i] = 0;
        }
        totalDuration = 0;
        validCount = 0 ;
        validDuration = 0;
        windowCount = 0;
        maxDuration = 0;
        minDuration = 0;
        recentDropCount = 0;
        lastFps = 0;
        hasException = false;
    }

    public boolean isExceptionOccurred() {
        return hasException;
    }

}
