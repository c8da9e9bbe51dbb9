/*
 * Receives the native monitor's ANR, SIGQUIT and crash callbacks and passes most of them to a
 * worker thread through WorkThreadManager, which forwards them to the plugin's CrashEventListener
 * and to the registered ANR or crash callbacks. On an ANR it writes the plugin's custom data to a
 * pid-named .extra file and hands runtime memory info to the plugin config. When a trace dump
 * starts, it registers a CountDownLatch for that anrTime in a shared static map. It then writes
 * custom data plus the logcat tail beside the trace on a worker thread and releases the latch when
 * done. onSigquitCheckFinish runs on the calling thread and waits on that latch before deleting
 * the extra file of a trace that turned out not to be an ANR, so the deletion does not race the
 * write.
 */
package com.valdanor.pinduoduo.apm.crash.capture;

import android.app.ActivityManager;
import android.os.Process;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.apm.anr.trace.AnrTraceProcessor;
import com.valdanor.pinduoduo.apm.anr.trace.TraceExtraPathHelper;
import com.valdanor.pinduoduo.apm.crash.callback.CrashEventListener;
import com.valdanor.pinduoduo.apm.crash.callback.CrashReportCallback;
import com.valdanor.pinduoduo.apm.crash.callback.CrashStateCallback;
import com.valdanor.pinduoduo.apm.crash.callback.PluginCallback;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.crash.report.CrashFiles;
import tellevik.AnrCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The implementation of AnrCallback
 */

public class TelleVikObserver implements AnrCallback {
    private static final String TAG = "Papm.TelleVikObserver";

    /**
     * Pending extra-file writes, keyed by anrTime and shared by every instance. An entry exists
     * from putWriteLatch until releaseWriteLatch. It is a concurrent map because entries are added
     * on the callback thread and removed on a worker thread.
     */
    private static final Map<Long, CountDownLatch> latches = new ConcurrentHashMap<>();
    /**
     * 将自定义数据保存到 <pid>.extra 文件中
     */
    private void saveCustomDataForAnr() {
        // The work is queued, so this method returns before anything is written.
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    String telleVikInfo = JsonFormatUtils.toJson(telleVikPlugin.getCustomData(2));
                    // An empty JSON result writes no file at all.
                    if (TextUtils.isEmpty(telleVikInfo)) {
                        return;
                    }

                    // The name depends only on the current process id, for example pid 12345 gives
                    // 12345.extra in the tombstone directory.
                    String fileName = Process.myPid() + ".extra";
                    File file = new File(CrashFiles.tombstoneDir(), fileName);
                    // The limit of 64 * 1024 = 65536 counts characters, not bytes. Longer strings
                    // are converted with getBytes(), which uses the platform default charset, and
                    // written through writeBytesToFile.
                    if (telleVikInfo.length() < 64 * 1024) {
                        FileUtils.writeStringToFile(telleVikInfo, file);
                    } else {
                        FileUtils.writeBytesToFile(telleVikInfo.getBytes(), file);
                    }
                    Log2.info(TAG, "saveCustomDataForAnr2File finish.");
                } catch (Exception e) {
                    Log2.error(TAG, "saveCustomDataForAnr2File error:", e);
                }
            }
        });
    }

    /**
     * 通知ANR监听器，ANR事件
     */
    private void notifyAnrListeners() {
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                // The recorded time is taken when this task runs on the worker, not when the
                // native side reported the ANR.
                AnrTimeRecorder.recordAnr(System.currentTimeMillis());
                CrashPlugin plugin = CrashPlugin.getInstance();
                Set<CrashStateCallback> callbacks = plugin.getAnrCallbacks();
                // The iteration runs over a snapshot taken while holding the set's lock. A
                // callback that adds or removes itself from the set therefore does not disturb the
                // loop.
                synchronized (callbacks) {
                    Iterator iterator = NullSafeOps.iterator(new ArrayList<>(callbacks));
                    while (iterator.hasNext()) {
                        CrashStateCallback crashStateCallback = (CrashStateCallback) iterator.next();
                        try {
                            // Throwable is caught per callback, so one failing listener does not
                            // stop the rest from receiving the crash record.
                            crashStateCallback.onStateChanged(plugin.getCrashRecord());
                        } catch (Throwable e) {
                            Log2.printStackTrace(TAG, "", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * 将当前内存信息交给插件回调
     */
    private void updateTraceInfo() {
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    PluginCallback pluginCallback = telleVikPlugin.getConfig();
                    // Memory info is gathered only when a config exists and has low-memory
                    // reporting enabled; otherwise MemoryUtils is never called.
                    if (pluginCallback != null && pluginCallback.isLowMemoryEnabled()) {
                        pluginCallback.onRuntimeMemoryInfo(MemoryUtils.getRuntimeMemoryInfo());
                    }
                } catch (Throwable e) {
                    Log2.printStackTrace(TAG, "", e);
                }
            }
        });
    }

    /**
     * 保存trace附加信息（含logcat），结束后释放写入锁
     */
    private static void saveExtraDataForAnr2File(long anrTime, String path) {
        // The same start value goes to both startSaveTraceExtraFile and finishSaveTraceExtraFile,
        // so the listener can compute how long the write took.
        long start = System.currentTimeMillis();
        CrashEventListener crashEventListener = null;

        // Reported to the listener in finally: 0 means written, -1 means the JSON was empty, and
        // -2 means an exception was thrown.
        int errorCode = 0;
        try {
            crashEventListener = CrashPlugin.getInstance().getStats();
            if (crashEventListener != null) {
                try {
                    // A listener failure is only logged, and the file write still proceeds.
                    crashEventListener.startSaveTraceExtraFile(anrTime, start);
                } catch (Exception e) {
                    Log2.error(TAG, "observer startSaveTraceExtraFile error!", e);
                }
            }

            int pid = Process.myPid();
            CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
            Map<String, String> map = telleVikPlugin.getCustomData(2);
            // The logcat tail for this process is added under extra_logcat before serialising, so
            // the trace extra file carries it while the pid.extra file written on ANR does not.
            map.put("extra_logcat", CommonUtil.getLogcatTail(pid));
            String extraInfo = JsonFormatUtils.toJson(map);
            if (TextUtils.isEmpty(extraInfo)) {
                errorCode = -1;
                // Returning here still runs finally, so the latch is released and the listener
                // sees errorCode -1.
                return;
            }

            // The target is derived from the trace path by the same helper that
            // onSigquitCheckFinish uses to find the file to delete. Both places must keep deriving
            // the name the same way.
            String tracePathWithExtra = TraceExtraPathHelper.toTraceExtraNameFromTrace(path);
            File file = new File(tracePathWithExtra);
            if (extraInfo.length() < 64 * 1024) {
                FileUtils.writeStringToFile(extraInfo, file);
            } else {
                FileUtils.writeBytesToFile(extraInfo.getBytes(), file);
            }
            Log2.info(TAG, "saveExtraDataForAnr2FileV2 finish.");
        } catch (Exception e) {
            errorCode = -2;
            Log2.error(TAG, "saveExtraDataForAnr2FileV2 error:", e);
        } finally {
            // Releasing in finally means every outcome (success, empty data or exception) wakes
            // waiters, instead of leaving them blocked until their timeout.
            releaseWriteLatch(anrTime);
            if (crashEventListener != null) {
                try {
                    crashEventListener.finishSaveTraceExtraFile(anrTime, errorCode, start, System.currentTimeMillis());
                } catch (Exception e) {
                    Log2.error(TAG, "observer finishSaveTraceExtraFile error!", e);
                }
            }
        }
    }

    /**
     * The latch starts with a count of 1 and is counted down once by releaseWriteLatch. A second
     * put for the same anrTime replaces the map entry.
     */
    public static void putWriteLatch(long anrTime) {
        CountDownLatch latch = new CountDownLatch(1);
        NullSafeOps.put(latches, anrTime, latch);
    }

    /**
     * Counts down first to wake any thread in waitWriteTraceExtraInfo, then removes the entry, so
     * later waits for this anrTime return true at once. An unknown anrTime does nothing.
     */
    public static void releaseWriteLatch(long anrTime) {
        CountDownLatch latch = (CountDownLatch) NullSafeOps.get(latches, anrTime);
        if (latch != null) {
            latch.countDown();
            latches.remove(anrTime);
        }
    }

    /**
     * Returns true when no latch is registered, whether it was never put or has already been
     * released. Returns false when the wait times out or throws, such as on interrupt. timeoutSeconds
     * bounds how long the caller blocks.
     */
    public static boolean waitWriteTraceExtraInfo(long anrTime, long timeoutSeconds) {
        // The latch is looked up once, at call time. A write registered after this lookup is not
        // waited for.
        CountDownLatch latch = (CountDownLatch) NullSafeOps.get(latches, anrTime);
        if (latch != null) {
            try {
                // await returns true if the count reached zero within the timeout; for example,
                // with timeoutSeconds 5 it gives up after 5 seconds and returns false.
                return latch.await(timeoutSeconds, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log2.error(TAG, "waitWriteTraceExtraInfo error:", e);
                return false;
            }
        }
        return true;
    }

    /**
     * The latch is put on the caller's thread before the write is queued. Any
     * waitWriteTraceExtraInfo call made after this method returns therefore finds the latch
     * instead of returning true too early.
     */
    private void saveExtraDataAsync(final long anrTime, final String path) {
        putWriteLatch(anrTime);
        WorkThreadManager.getInstance().executeTask(() -> saveExtraDataForAnr2File(anrTime, path));
    }

    @Override
    public void receiveSigquit(long anrTime) {
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.receiveSigquit(anrTime);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer receiveSigquit error!", e);
                }
            }
        });
    }

    @Override
    public void onNativeCrashHappen(long anrTime) {
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.onNativeCrashHappen(anrTime);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer onNativeCrashHappen error!", e);
                }
                CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                Set<CrashReportCallback> callbacks = telleVikPlugin.getCrashCallbacks();
                synchronized (callbacks) {
                    Iterator iterator = NullSafeOps.iterator(new ArrayList<>(callbacks));
                    while (iterator.hasNext()) {
                        CrashReportCallback reportCallback = (CrashReportCallback) iterator.next();
                        try {
                            reportCallback.onCrashBegin();
                        } catch (Throwable e) {
                            Log2.printStackTrace(TAG, "", e);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onAnrHappen(long anrTime) {
        saveCustomDataForAnr();

        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.onAnrHappen(anrTime);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer onAnrHappen error!", e);
                }
            }
        });

        notifyAnrListeners();

        updateTraceInfo();
    }

    @Override
    public void receiveSigquitV2(long tag, long base) {
        // Logged on the calling thread before queueing, as in the other logging callbacks below,
        // so the log line appears even if the task never runs.
        Log2.info(TAG, "receiveSigquitV2!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.receiveSigquitV2(tag, base);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer receiveSigquitV2 error!", e);
                }
            }
        });
    }

    @Override
    public void sigquitTooFrequent(long tag, long base) {
        Log2.info(TAG, "sigquitTooFrequent!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.sigquitTooFrequent(tag, base);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer sigquitTooFrequent error!", e);
                }
            }
        });
    }

    @Override
    public void sigquitCallbackNotAnr(int tag) {
        Log2.info(TAG, "sigquitCallbackNotAnr!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.sigquitCallbackNotAnr(tag);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer sigquitCallbackNotAnr error!", e);
                }
            }
        });
    }

    @Override
    public void sigquitNotAnr(int tag, long base) {
        Log2.info(TAG, "sigquitNotAnr!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.sigquitNotAnr(tag, base);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer sigquitNotAnr error!", e);
                }
            }
        });
    }

    @Override
    public void onAnrHappenedV2(long tag, int msgHash, long anrTime) {
        Log2.info(TAG, "onAnrHappenedV2!");
        // 回调到各个Anr listener中
        notifyAnrListeners();

        // 将当前内存信息交给插件回调
        updateTraceInfo();
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.onAnrHappenedV2(tag, msgHash, anrTime);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer onAnrHappenedV2 error!", e);
                }
            }
        });
    }

    @Override
    public void anrTraceTargetError(String line, String error) {
        Log2.info(TAG, "anrTraceTargetError!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.anrTraceTargetError(line, error);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer anrTraceTargetError error!", e);
                }
            }
        });
    }

    @Override
    public void byteHookInitFailed(int tag) {
        Log2.info(TAG, "byteHookInitFailed!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.byteHookInitFailed(tag);
                    }
                } catch (Exception e) {
                    // The error log text here names anrTraceTargetError rather than
                    // byteHookInitFailed, which matters when searching logs for this failure.
                    Log2.error(TAG, "observer anrTraceTargetError error!", e);
                }
            }
        });
    }

    @Override
    public void traceDumping(long tag, long base) {
        Log2.info(TAG, "traceDumping!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.traceDumping(tag, base);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer traceDumping error!", e);
                }
            }
        });
    }

    @Override
    public void startDumpTraceForSigquit(long anrTime, String path) {
        Log2.info(TAG, "startDumpTraceForSigquit!");
        saveExtraDataAsync(anrTime, path);
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.startDumpTraceForSigquit(anrTime, path);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer startDumpTraceForSigquit error!", e);
                }
            }
        });
    }

    @Override
    public void dumpTraceFinishForSigquit(int threadId, String path, long anrTime) {
        Log2.info(TAG, "dumpTraceFinishForSigquit!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.dumpTraceFinishForSigquit(threadId, path, anrTime);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer dumpTraceFinishForSigquit error!", e);
                }
            }
        });
    }

    @Override
    public void traceDumpNameError(String fileName, String error) {
        Log2.info(TAG, "traceDumpNameError!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.traceDumpNameError(fileName, error);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer traceDumpNameError error!", e);
                }
            }
        });
    }

    @Override
    public void sigQuitFastCallbackError(Throwable throwable) {
        Log2.info(TAG, "sigQuitFastCallbackError!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.sigQuitFastCallbackError(throwable);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer sigQuitFastCallbackError error!", e);
                }
            }
        });
    }

    @Override
    public void confirmAnrHappenError(Throwable throwable) {
        Log2.info(TAG, "confirmAnrHappenError!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.confirmAnrHappenError(throwable);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer confirmAnrHappenError error!", e);
                }
            }
        });
    }

    @Override
    public void findProcessErrorStateInfoForAnr(ActivityManager.ProcessErrorStateInfo error, long anrTime) {
        Log2.info(TAG, "findProcessErrorStateInfoForAnr finish!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.findProcessErrorStateInfoForAnr(error, anrTime);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer findProcessErrorStateInfoForAnr error!", e);
                }
            }
        });
    }

    @Override
    public void onDumpFinishCallbackError(Throwable throwable) {
        Log2.info(TAG, "onDumpFinishCallbackError!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.onDumpFinishCallbackError(throwable);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer onDumpFinishCallbackError error!", e);
                }
            }
        });
    }

    @Override
    public void waitConfirmAnrError(Throwable throwable) {
        Log2.info(TAG, "waitConfirmAnrError!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.waitConfirmAnrError(throwable);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer waitConfirmAnrError error!", e);
                }
            }
        });
    }

    @Override
    public void waitTraceDumpError(Throwable throwable) {
        Log2.info(TAG, "waitTraceDumpError!");
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin telleVikPlugin = CrashPlugin.getInstance();
                    CrashEventListener crashEventListener = telleVikPlugin.getStats();
                    if (crashEventListener != null) {
                        crashEventListener.waitTraceDumpError(throwable);
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "observer waitTraceDumpError error!", e);
                }
            }
        });
    }

    /**
     * anrStatus为-1时不是ANR，删除缓存的trace及其附加文件；为1时交给ANR处理
     */
    @Override
    public void onSigquitCheckFinish(long tag, int anrStatus, String path, String top) {
        // Any anrStatus other than -1 or 1 does nothing.
        if (anrStatus == -1) {
            // With an empty path nothing is deleted and no wait happens.
            if (!TextUtils.isEmpty(path)) {
                Log2.info(TAG, SafeCalls.formatSafely("not anr, delete cache trace: %s", path));
                // The trace itself is deleted immediately, without waiting for the extra write.
                FileUtils.deleteFile(new File(path));
                // Waits up to 5 seconds for the extra write registered under this tag. The latch
                // was registered under the anrTime given to startDumpTraceForSigquit, so the two
                // values must match for the wait to find it. If the wait times out or is
                // interrupted, the extra file is left in place.
                if (waitWriteTraceExtraInfo(tag, 5)) {
                    String tracePathWithExtra = TraceExtraPathHelper.toTraceExtraNameFromTrace(path);
                    FileUtils.deleteFile(new File(tracePathWithExtra));
                    Log2.info(TAG, SafeCalls.formatSafely("not anr, delete cache trace_extra: %s", tracePathWithExtra));
                }
            }
        } else if (anrStatus == 1) {
            // The status-1 path parses top and uploads the ANR info on this thread, passing the
            // plugin's ANR callbacks along.
            AnrTraceProcessor.parseAndUploadAnrInfo(top, false, CrashPlugin.getInstance().getAnrCallbacks());
        }
    }
}
