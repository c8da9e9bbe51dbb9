/*
 * Receives crash and ANR monitoring events as callbacks that all default to doing nothing, so an
 * implementation overrides only the events it cares about. The methods fall into runtime readings
 * (memory, disk, CPU, file descriptors, threads, startup and version data), error and flag
 * notices, then the ANR capture, ANR report and ANR trace parsing steps grouped by the comments
 * below. Every method returns void, so a listener can observe the flow but not steer it. Because
 * every method has a default body, a new event can be added here without changing existing
 * implementations.
 */
package com.valdanor.pinduoduo.apm.crash.callback;

import android.app.ActivityManager;

import com.valdanor.pinduoduo.apm.anr.AnrInfo;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;

public interface CrashEventListener {

    default void onCollectFinished(boolean success, boolean immediately) {
    }

    default void onExceptionReported(ExceptionBean exceptionBean, boolean success) {
    }

    /**
     * Passes a PSS reading next to the memory still available; nothing here converts units, so
     * both arrive in whatever unit the caller measured.
     */
    default void onPss(long current, long available) {
    }

    default void onDiskUsage(long available, long total) {
    }

    default void onMemoryWarning(long remainMemory, long totalMemory) {
    }

    /**
     * Hands over the system's error-state record for the process together with a sysTime value the
     * caller supplies, so a listener can place the record in time.
     */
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

    /**
     * Unlike the other signal notices, this one carries the signal number as an int together with
     * a string fingerprint and a start time.
     */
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

    // ANR capture steps, as the capture reports them (see tellevik.AnrCallback).

    default void receiveSigquit(long anrTime) {
    }

    default void onNativeCrashHappen(long anrTime) {
    }

    default void onAnrHappen(long anrTime) {
    }

    /**
     * Variant of receiveSigquit that carries a flags value next to the signal time; the default
     * ignores both.
     */
    default void receiveSigquitV2(long sigquitTime, long flags) {
    }

    /**
     * Passes both the new SIGQUIT time and the time of the last ANR, so a listener can see the gap
     * between them.
     */
    default void sigquitTooFrequent(long sigquitTime, long lastAnrTime) {
    }

    default void sigquitCallbackNotAnr(int checkerResult) {
    }

    default void sigquitNotAnr(int checkResult, long costTime) {
    }

    default void onAnrHappenedV2(long triggerTime, int checkResult, long costTime) {
    }

    /**
     * The tombstone directory and app version arrive as plain strings and are not checked here for
     * null.
     */
    default void anrTraceTargetError(String tombstoneDir, String appVersion) {
    }

    default void byteHookInitFailed(int ret) {
    }

    default void traceDumping(long sigquitTime, long dumpingSigquitTime) {
    }

    default void startDumpTraceForSigquit(long sigquitTime, String path) {
    }

    default void dumpTraceFinishForSigquit(int ret, String path, long costTime) {
    }

    default void traceDumpNameError(String dumpedPath, String expectedPath) {
    }

    /**
     * The error notices from here to waitTraceDumpError each take only the Throwable, so the step
     * that failed is told apart only by which method is called.
     */
    default void sigQuitFastCallbackError(Throwable throwable) {
    }

    default void confirmAnrHappenError(Throwable throwable) {
    }

    default void findProcessErrorStateInfoForAnr(ActivityManager.ProcessErrorStateInfo info, long costTime) {
    }

    default void onDumpFinishCallbackError(Throwable throwable) {
    }

    default void waitConfirmAnrError(Throwable throwable) {
    }

    default void waitTraceDumpError(Throwable throwable) {
    }

    default void startSaveTraceExtraFile(long anrTime, long startTime) {
    }

    default void finishSaveTraceExtraFile(long anrTime, int errorCode, long startTime, long endTime) {
    }

    // ANR report steps.

    default void onCustomDataParsed(boolean parsedByCapture, boolean isFdAnr) {
    }

    default void onAnrHappenBeforeUpload(AnrInfo anrInfo, boolean isCache) {
    }

    default void finishUploadAnr(long anrTime, int status, long endTime) {
    }

    default void uploadExceptionFailed(String type, int errorCode) {
    }

    // ANR trace parsing steps.

    default void onStartParseTrace(String flagFilePath, boolean isCache) {
    }

    /**
     * This and the next three failure notices carry the same traceFilePath and isCache pair, so a
     * listener can match each failure to the parse begun by onStartParseTrace.
     */
    default void onParseAnrInfoNull(String traceFilePath, boolean isCache) {
    }

    default void onRecordAnrInfoFailed(String traceFilePath, boolean isCache) {
    }

    default void onBuildReportContentFailed(String traceFilePath, boolean isCache) {
    }

    default void onReportAnrTooFrequent(String traceFilePath, boolean isCache) {
    }

    default void onAnrUploadStart(long anrTime, long startTime) {
    }

    /**
     * Closes a parse with an error code held as a String, unlike the int in onErrorCode, plus a
     * success flag and a free-form convertInfo text.
     */
    default void onFinishParseTrace(String traceFilePath, String errorCode, boolean success, String convertInfo) {
    }

    /**
     * Same shape as onFinishParseTrace but for the extra file; the waited flag is passed through
     * and the default body ignores it.
     */
    default void onFinishParseAnrExtraFile(String extraFilePath, String errorCode, boolean success, boolean waited) {
    }
}
