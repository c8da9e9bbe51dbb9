/*
 * Counts camera runtime errors and detects stalls in frame delivery. Error callbacks
 * (onDisconnect, onError, onOom) note the time and a reason. check, called repeatedly after start,
 * treats a gap of more than errorWindowMs between calls as a no-capture event and attributes it to
 * a recent reason or to auto. getStats returns the per-key counts and any non-zero totals, and
 * reset returns to the not-started state. Only errorCounts is guarded by lock; the other fields
 * are read and written without it.
 */
package com.valdanor.pdd_av_foundation.androidcamera.analyzer;

import android.os.SystemClock;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.HashMap;
import java.util.Map;

public class RunningErrorAnalyzer {
    // 错误发生后，一直没有回调跳过帧，见作为 no_capture 的类型
    public static class CameraErrorKey {
        public static String noCaptureKey = "no_capture"; // 无出帧 无回调
        public static String camera2DisconnectKey = "camera_2_disconnect";
        public static String camera2OnErrorKey = "camera_2_onerror";
    }

    public static class ErrorReason {
        public static String AUTO = "auto";
        public static String DISCONNECT = "disconnect";
        public static String ONERROR = "onerror";
        public static String OOM = "oom";
    }

    private static int errorWindowMs = 2000;
    private static int errorGraceMs = 1000; // 容错时间
    private String tag = "RunningErrorAnalyzer" + SafeCalls.hashCode(this);
    private long startTime; // 启动时间
    private long lastCheckTime; // 最近一次检查不回调时间
    private long lastErrorTime = 0;
    private String lastReason = "";
    private long totalErrorCount = 0;
    private long totalParamFailCount = 0; // 参数错 次数
    private long totalNoCaptureCount = 0;
    private long totalOomOccurCount = 0;
    private long totalOomFrameCount = 0;

    private Map<String, Float> errorCounts = new HashMap<>(); // 各类异常计数

    private Object lock = new Object();

    /**
     * A key mapped to null restarts from 0, giving 1.
     */
    private void countError(String errorName) {
        synchronized (lock) {
            if (errorCounts.containsKey(errorName)) {
                float count = 0.0f;
                if (SafeCalls.get(errorCounts, errorName) != null) {
                    count = UnboxGuard.unbox((Float) SafeCalls.get(errorCounts, errorName));
                }
                SafeCalls.put(errorCounts, errorName, count + 1.0f);
            } else {
                SafeCalls.put(errorCounts, errorName, 1.0f);
            }
        }
    }

    private void checkTimeout() {
        if (startTime == 0) { // 初始化判断，如果还未启动过也返回
            return;
        }
        long currentTime = SystemClock.elapsedRealtime();
        // The first check after start measures the gap from startTime.
        if (lastCheckTime == 0) {
            lastCheckTime = startTime;
        }
        if (currentTime - lastCheckTime > errorWindowMs) {
            // Example: start at 0, onDisconnect at 500, check at 2600. The gap of 2600 exceeds
            // 2000, and 500 is later than 0 - 1000, so no_capture_by_disconnect is counted. An
            // error more than errorGraceMs before the previous check falls back to
            // no_capture_by_auto.
            if (lastErrorTime > lastCheckTime - errorGraceMs && !SafeCalls.equals(lastReason, "")) {
                String e = CameraErrorKey.noCaptureKey + "_by_" + lastReason;
                countError(e);
            } else {
                countError((CameraErrorKey.noCaptureKey + "_by_" + ErrorReason.AUTO));
            }
            totalNoCaptureCount++;
        }
        // Every check restarts the window and forgets the reason, so a reason applies only to the
        // first check after its error.
        lastCheckTime = currentTime;
        lastReason = "";
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void check() {
        checkTimeout();
    }

    public void onDisconnect() {
        lastErrorTime = SystemClock.elapsedRealtime();
        lastReason = ErrorReason.DISCONNECT;
        countError(CameraErrorKey.camera2DisconnectKey);
        totalErrorCount++;
    }

    public void onError() {
        lastErrorTime = SystemClock.elapsedRealtime();
        lastReason = ErrorReason.ONERROR;
        countError(CameraErrorKey.camera2OnErrorKey); 
        totalErrorCount++;
    }

    public void onOom() {
        lastErrorTime = SystemClock.elapsedRealtime();

        // Consecutive onOom calls between checks count as one occurrence, though each adds a
        // frame. A check, or another error, changes lastReason, so the next onOom starts a new
        // occurrence. OOM adds no errorCounts key of its own.
        if (lastReason != ErrorReason.OOM) {
            totalOomOccurCount++;
            lastReason = ErrorReason.OOM;
        }
        totalOomFrameCount++;
    }

    public Map<String, Float> getStats() {
        // Returns null before start or after reset, not an empty map.
        if (startTime == 0) {
            return null;
        }

        // This also runs a timeout check, so calling getStats restarts the window and clears the
        // pending reason just as check does.
        checkTimeout();

        Map<String, Float> result = new HashMap<String, Float>();

        synchronized (lock) {
            if (!errorCounts.isEmpty()) {
                for (String e : errorCounts.keySet()) {
                    float count =  SafeCalls.get(errorCounts,e) != null ? UnboxGuard.unbox((Float) SafeCalls.get(errorCounts,e)) : 0.0f;
                    SafeCalls.put(result,e, count);
                }
            }

            // Totals are left out while zero, so an absent key means 0.
            if (totalErrorCount > 0) {
                SafeCalls.put(result,"total_error_cnt",(float) totalErrorCount);
            }
            if (totalParamFailCount > 0) {
                SafeCalls.put(result,"total_param_fail_cnt" , (float) totalParamFailCount);
            }
            if (totalNoCaptureCount > 0) {
                SafeCalls.put(result,"total_no_capture_cnt" , (float) totalNoCaptureCount);
            }
            if (totalOomOccurCount > 0) {
                SafeCalls.put(result,"total_oom_occur_cnt", (float) totalOomOccurCount);
            }
            if (totalOomFrameCount > 0) {
                SafeCalls.put(result,"total_oom_frame_cnt",(float) totalOomFrameCount);
            }
        }

        return result;
    }

    public void reset() {
        startTime = 0;
        lastCheckTime = 0;
        lastErrorTime = 0;
        lastReason = "";
        totalErrorCount = 0;
        totalParamFailCount = 0;
        totalNoCaptureCount = 0;
        totalOomOccurCount = 0;
        totalOomFrameCount = 0;

        synchronized (lock) {
            errorCounts.clear();
        }
    }
}
