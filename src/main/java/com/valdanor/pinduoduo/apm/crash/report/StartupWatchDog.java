/*
 * Watches a cold start of the main process and reports when the main thread still has not produced
 * the first Activity's frame within a configured timeout. startWatchColdStartup registers
 * lifecycle callbacks and posts coldStartupWatchTask to the work handler, which schedules
 * halfWatchTask after half the timeout. That task captures a main-thread stack and schedules
 * finalWatchTask after the same delay, and finalWatchTask captures a second stack and reports a
 * blocked startup. The chain is stopped by the checkFinished flag, which is set by a first frame,
 * a pause, a null window or a callback error. A first frame also reports timing data through the
 * plugin callback.
 */
package com.valdanor.pinduoduo.apm.crash.report;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.FrameMetrics;
import android.view.Window;

import com.valdanor.pinduoduo.apm.crash.callback.PluginCallback;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ActivityLifecycleAdapter;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.StackTraceUtils;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.report.MonitorRecord;
import com.valdanor.pinduoduo.apm.report.WrongReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 冷启动卡顿监控：在超时时间的一半和超时时分别采集主线程堆栈，
 * 若第一个Activity的首帧仍未完成则上报卡顿。
 */
public class StartupWatchDog {
    private static final String TAG = "Papm.StartupWatchDog";
    /**
     * Marked volatile because it is written from lifecycle and frame callbacks and read by the
     * delayed tasks on the work handler. Nothing ever resets it to false, so one instance watches
     * at most one startup.
     */
    private volatile boolean checkFinished = false;
    /**
     * These wall-clock millisecond times and stacks are captured by the watch tasks and sent as
     * tags and snapshots in the blocked report; they stay 0 or null when a stage never ran.
     */
    private long startWatchTime = 0L;
    private long halfCheckTime = 0L;
    private long finalEnsureTime = 0L;
    private String halfCheckStack = null;
    private String finalCheckStack = null;
    /**
     * Becomes true once any Activity reached onActivityResumed with a window. It is reported as
     * isActivityResume, so a blocked report shows whether the block came before or after the first
     * resume.
     */
    private volatile boolean activityResumed = false;

    /**
     * Kept as a field so the work handler is given one fixed Runnable instance.
     */
    private final Runnable coldStartupTask = () -> coldStartupWatchTask();

    /**
     * Returns quietly when either config is missing or reporting is not allowed. Otherwise it
     * collects the timings and passes them to the plugin callback through appendTimingInfo.
     */
    private void reportColdStartupFinish(FrameMetrics frameMetrics) {
        try {
            ApmConfig apmConfig = PapmContext.getInstance().getConfig();
            PluginCallback crashConfig = CrashPlugin.getInstance().getConfig();
            if (null == apmConfig || null == crashConfig) {
                Log2.debug(TAG, "please init Papm or CrashPlugin!");
                return;
            }
            if (!apmConfig.isReportAllowed()) {
                Log2.debug(TAG, "not start by user");
                return;
            }
            Map<String, String> customTags = new HashMap<>();
            Map<String, Long> customTimings = new HashMap<>();
            customTimings.put("all_cost_time_ms", PapmContext.getInstance().getElapsedSinceStart());
            // The tag is "true" only when the FIRST_DRAW_FRAME metric equals 1, that is, when the
            // delivered frame is the window's first draw.
            customTags.put("is_first_frame", String.valueOf(1 == frameMetrics.getMetric(FrameMetrics.FIRST_DRAW_FRAME)));
            // INTENDED_VSYNC_TIMESTAMP exists only from Android O, so older devices report just
            // the total elapsed time and the first-frame tag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                long frameCostTimeMs = CommonUtil.nanosToMillis(frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION));
                // The frame end is the intended vsync plus the total frame duration, and the delay
                // is how long after that end the callback ran. For example, a vsync at 5000 ms
                // with a 16 ms duration gives an end of 5016 ms, so a callback at 5030 ms records
                // 14 ms.
                long frameEndTimeMs = CommonUtil.nanosToMillis(frameMetrics.getMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP))
                        + frameCostTimeMs;
                long callbackDelayTimeMs = CommonUtil.nanosToMillis(System.nanoTime()) - frameEndTimeMs;
                customTimings.put("frame_cost_time_ms", frameCostTimeMs);
                customTimings.put("callback_delay_time_ms", callbackDelayTimeMs);
            }
            crashConfig.appendTimingInfo(customTags, customTimings);
        } catch (Exception ex) {
            Log2.warnWithCause(TAG, "reportColdStartupFinish error:", ex);
        }
    }

    private void reportColdStartupBlocked() {
        try {
            // Without a final stack there is nothing to report; finalWatchTask sets that stack
            // before it calls this method.
            if (TextUtils.isEmpty(finalCheckStack)) {
                return;
            }
            Thread mainThread = Looper.getMainLooper().getThread();
            long tid = mainThread.getId();
            String tName = mainThread.getName();
            // The final stack becomes the main snapshot, attributed to the main thread. The
            // earlier half-timeout stack, if there is one, is attached as an extra snapshot with
            // the same thread id and "-halfCheck" appended to the name, so the two can be told
            // apart.
            MonitorRecord.ThreadSnapshot snapshot = new MonitorRecord.ThreadSnapshot(finalCheckStack, null, tid, tName);
            MonitorRecord record = new MonitorRecord("startup_block", snapshot);
            record.setStack("StartUpBlockedException");
            record.setMessage("cold startup block time out!");
            if (!TextUtils.isEmpty(halfCheckStack)) {
                String halfThreadName = tName + "-halfCheck";
                MonitorRecord.ThreadSnapshot middleSnapShot = new MonitorRecord.ThreadSnapshot(halfCheckStack, null, tid, halfThreadName);
                ArrayList<MonitorRecord.ThreadSnapshot> middleSnap = new ArrayList<>(1);
                middleSnap.add(middleSnapShot);
                record.setSnapshots(middleSnap);
            }
            Map<String, String> customs = new HashMap<>();
            customs.put("startWatchTime", String.valueOf(startWatchTime));
            customs.put("halfCheckTime", String.valueOf(halfCheckTime));
            customs.put("finalEnsureTime", String.valueOf(finalEnsureTime));
            customs.put("isActivityResume", String.valueOf(activityResumed));
            PluginCallback crashConfig = CrashPlugin.getInstance().getConfig();
            // The launchTimeCostLog tag is filled from the callback's getChannel(). When the
            // callback or its value is null the tag is "", so the map never holds null.
            String launchTimeCostLog = null == crashConfig ? "" : crashConfig.getChannel();
            customs.put("launchTimeCostLog", null != launchTimeCostLog ? launchTimeCostLog : "");
            record.setTags(customs);
            WrongReporter.reportWrong(record, false);
        } catch (Exception ex) {
            Log2.warnWithCause(TAG, "reportColdStartupBlocked error:", ex);
        }
    }

    private void finalWatchTask(ApmConfig apmConfig, PluginCallback crashConfig) {
        try {
            // Each stage checks these conditions again because the first frame, a pause or a move
            // to the background can happen while it waits.
            if (checkFinished || !apmConfig.isReportAllowed() || !CommonUtil.isAppInForeground(PapmContext.getInstance().getApplication())) {
                Log2.debug(TAG,
                        "cold startup finish or back to background or find not start by user. finish check.");
                return;
            }
            // When isFeatureEnabled() returns true the check is abandoned, which the log text
            // describes as the app asking to ignore it.
            if (crashConfig.isFeatureEnabled()) {
                Log2.debug(TAG, "app set ignore check. finish check.");
                return;
            }
            finalEnsureTime = System.currentTimeMillis();
            // The stack is read from the main thread while that thread keeps running, so it is a
            // sample taken at this moment.
            finalCheckStack = StackTraceUtils.stackTraceToString(Looper.getMainLooper().getThread().getStackTrace());
            Log2.verbose(TAG, "cold startup already not finish! cur main thread stack:" + finalCheckStack);
            reportColdStartupBlocked();
        } catch (Exception ex) {
            Log2.warnWithCause(TAG, "finalWatchTask error:", ex);
        }
    }

    /**
     * Second stage, run on the work handler after half the timeout. It records the first sample
     * and schedules finalWatchRunnable after waitTimeMs, the same half delay, so the final check
     * lands about one full timeout after the start.
     */
    private void halfWatchTask(ApmConfig apmConfig, PluginCallback crashConfig,
                               long waitTimeMs, Runnable finalWatchRunnable) {
        try {
            if (checkFinished || !apmConfig.isReportAllowed() ||
                    !CommonUtil.isAppInForeground(PapmContext.getInstance().getApplication())) {
                return;
            }
            if (crashConfig.isFeatureEnabled()) {
                Log2.debug(TAG, "app set ignore check. finish check.");
                return;
            }
            halfCheckTime = System.currentTimeMillis();
            halfCheckStack = StackTraceUtils.stackTraceToString(Looper.getMainLooper().getThread().getStackTrace());
            Log2.verbose(TAG, "check main thread stack for cold startup not finish:" + halfCheckStack);
            Log2.verbose(TAG, "continue wait " + waitTimeMs + " ms for final ensure");
            WorkThreadManager.getInstance().getWorkHandler().postDelayed("Papm#StartupFinalWatchTask",
                    finalWatchRunnable, waitTimeMs);
        } catch (Exception ex) {
            Log2.warnWithCause(TAG, "halfWatchTask error:", ex);
        }
    }

    private void coldStartupWatchTask() {
        try {
            ApmConfig apmConfig = PapmContext.getInstance().getConfig();
            if (null == apmConfig || !apmConfig.isReportAllowed()) {
                Log2.debug(TAG, "not start by user, not check cold startup.");
                return;
            }
            PluginCallback crashConfig = CrashPlugin.getInstance().getConfig();
            if (null == crashConfig) {
                Log2.debug(TAG, "please init CrashPlugin.");
                return;
            }
            startWatchTime = System.currentTimeMillis();
            // This local holds a delay and shadows the field of the same name, which holds a
            // wall-clock time set later by halfWatchTask. Integer division rounds down: a 10000 ms
            // timeout gives two waits of 5000 ms, while 9999 ms gives two waits of 4999 ms, or
            // 9998 ms in total.
            long halfCheckTime = crashConfig.getReportTimeoutMillis() / 2;
            // The config objects fetched here are passed to both stages instead of being fetched
            // again.
            Runnable finalWatchRunnable = () -> finalWatchTask(apmConfig, crashConfig);
            Runnable halfWatchRunnable = () -> halfWatchTask(apmConfig, crashConfig,
                    halfCheckTime, finalWatchRunnable);
            WorkThreadManager.getInstance().getWorkHandler().postDelayed("Papm#StartupHalfWatchTask",
                    halfWatchRunnable, halfCheckTime);
        } catch (Exception ex) {
            Log2.warnWithCause(TAG, "coldStartupWatchTask error:", ex);
        }
    }

    /**
     * 开始监控冷启动，在第一个Activity的第一帧完成或进入暂停时结束检查。
     */
    public void startWatchColdStartup() {
        try {
            // Frame metrics listeners need Android N, so older systems do no watching at all.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return;
            }

            PluginCallback pluginCallback = CrashPlugin.getInstance().getConfig();
            // Watching needs the crash plugin to be set up with isExitReportEnabled() returning
            // true, and it runs only in the main process.
            if (null == pluginCallback || !pluginCallback.isExitReportEnabled()) {
                return;
            }
            if (!PapmContext.getInstance().isMainProcess()) {
                return;
            }
            ActivityLifecycleAdapter activityLifecycleAdapter = new ActivityLifecycleAdapter() {
                @Override
                public void onActivityResumed(Activity activity) {
                    try {
                        // A resumed Activity without a window cannot report frames, so the check
                        // ends at once instead of going on toward a block report.
                        Window window = activity.getWindow();
                        if (null == window) {
                            Log2.debug(TAG, "activity resumed but window is null, finish check.");
                            checkFinished = true;
                            return;
                        }
                        activityResumed = true;
                        // Each resume attaches its own listener, so several can exist at once.
                        // Frame callbacks are delivered on the Handler returned by the work
                        // handler's getOriginHandler().
                        window.addOnFrameMetricsAvailableListener(new Window.OnFrameMetricsAvailableListener() {
                            @Override
                            public void onFrameMetricsAvailable(Window window1, FrameMetrics frameMetrics,
                                                                int i) {
                                try {
                                    // Another listener or a pause may already have ended the
                                    // check. The listener still removes itself so that it stops
                                    // receiving frames.
                                    if (checkFinished) {
                                        window1.removeOnFrameMetricsAvailableListener(this);
                                        return;
                                    }
                                    // The first frame delivered after a resume ends the check, and
                                    // this listener then produces the finish report.
                                    checkFinished = true;
                                    window1.removeOnFrameMetricsAvailableListener(this);
                                    // The metrics are copied before being passed on.
                                    reportColdStartupFinish(new FrameMetrics(frameMetrics));
                                } catch (Exception ex) {
                                    Log2.warnWithCause(TAG, "onFrameMetricsAvailable error:", ex);
                                }
                            }
                        }, WorkThreadManager.getInstance().getWorkHandler().getOriginHandler());
                    } catch (Exception ex) {
                        Log2.warnWithCause(TAG, "onActivityPostResumed callback run error:", ex);
                        // A failure while attaching the listener also ends the check, so a setup
                        // error cannot lead to a blocked report.
                        checkFinished = true;
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Pausing any Activity ends the check and unregisters these callbacks, so
                    // later resumes attach no more listeners.
                    checkFinished = true;
                    PapmContext.getInstance().removeLifecycleListener(this);
                }
            };
            PapmContext.getInstance().addLifecycleListener(activityLifecycleAdapter);
            WorkThreadManager.getInstance().getWorkHandler().post("Papm#ColdStartupWatchTask", coldStartupTask);
        } catch (Exception ex) {
            Log2.warnWithCause(TAG, "startWatchColdStartup error", ex);
        }
    }
}
