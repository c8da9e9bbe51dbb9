package com.valdanor.pinduoduo.apm.crash.callback;

import android.app.ActivityManager;

import com.valdanor.pinduoduo.apm.anr.AnrInfo;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;

/**
 * Listener for crash and resource events; every hook defaults to a no-op so implementers override
 * only the signals they need.
 */
public interface CrashEventListener {

    default void onCollectFinished(boolean success, boolean immediately) {
    }

    default void onExceptionReported(ExceptionBean exceptionBean, boolean success) {
    }

    default void onPss(long current, long available) {
    }

    default void onDiskUsage(long available, long total) {
    }

    default void onMemoryWarning(long remainMemory, long totalMemory) {
    }

    default void onAnrState(ActivityManager.ProcessErrorStateInfo processErrorStateInfo, long sysTime) {
    }

    default void onLowMemory(int level) {
    }

    default void onCpuUsage(int totalTime, long cpuUsage) {
    }

    default void onNativeHeap(long nativeAllocated, int currentTid, long nativeFree) {
    }

    default void onMemoryUsage(long javaHeapUsed, long javaHeapTotal) {
    }

    default void onThreadInfo(long threadNum, int eventId, long javaThrowableFinger) {
    }

    default void onFdUsage(long fdUsage, long softLimit) {
    }

    default void onVersionInfo(String processType, String value) {
    }

    default void onStartupInfo(String startupId, String processName, boolean isForeground, String startupType) {
    }

    default void onStartTime(long startTime) {
    }

    default void onEndTime(long endTime) {
    }

    default void onVssInfo(long threadNum, int eventId, long javaThrowableFinger, long vss) {
    }

    default void onThreadCount(String value, int eventId) {
    }

    default void onLaunchType(String eventId, String fingerprint, boolean isSystemApp, boolean isWakeUp) {
    }

    default void onRecordReady(AnrInfo anrInfo, boolean success) {
    }

    default void onForegroundChanged(String eventId, boolean isForeground) {
    }

    default void onBackgroundChanged(String eventId, boolean enabled) {
    }

    default void onAnrEnabled(String eventId, boolean enabled) {
    }

    default void onJavaCrashEnabled(String eventId, boolean enabled) {
    }

    default void onTimeout(long timeoutSeconds) {
    }

    default void onSignal(int nativeSignalEvent, String throwableFinger, long startTime) {
    }

    default void onDeviceInfo(String eventId, String value) {
    }

    default void onThrowable(Throwable throwable) {
    }

    default void onJavaThrowable(Throwable throwable) {
    }

    default void onNativeThrowable(Throwable throwable) {
    }

    default void onUnhandledThrowable(Throwable throwable) {
    }

    default void onRuntimeError(Throwable throwable) {
    }

    default void onTagValue(String tag, String extraInfo) {
    }

    default void onFlag(String tag, boolean enabled) {
    }

    default void onErrorCode(int errorCode) {
    }

    default void onProcessName(long cpuUsage, String processName) {
    }
}
