/*
 * Monitors this process for ANRs by pairing each SIGQUIT with two parallel steps.
 * fastCheckNeedDumpTraceAfterSigquit filters the signal and, on acceptance, records a pending
 * trace path and marks a dump as running. Two threads then meet at a two-party barrier.
 * confirmAnrHappen asks the system whether this process is really not responding and creates a
 * ".sigquit_anr" marker file. onTraceDumpFinish appends custom data and the system's ANR reason to
 * the dumped trace. When both have arrived, the barrier action reports the shared per-round fields
 * (receive time, check result, trace path, marker path) to the AnrCallback.
 */
package tellevik.anr_v2;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.android.bytehook.ByteHook;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import tellevik.AnrCallback;
import tellevik.CustomDataProvider;
import tellevik.ExtraInfoWriter;
import tellevik.NativeHandler;
import tellevik.PapmHub;
import tellevik.SigquitChecker;
import tellevik.TraceFileWriter;

/**
 *
 * 负责处理anr流程
 * 【初始化】 首次调用init和start
 * 【每次运行】 收到sigquit系统信号之后，调用 {@link #fastCheckNeedDumpTraceAfterSigquit(long, long)}，
 *              根据返回的结果判断是否之后需要继续 dump trace，如果需要继续dump trace，会触发 {@link #onTraceDumpFinish(int, String)}，
 *              在收到这个回调之后，会尝试检测anr是否发生，并且拼接一些重要日志到trace文件尾部(如ANR REASON等)。
 *
 */
public class AnrMonitor {
    /**
     * Set only after the native library loads and jniInit returns 0, so a failed init can be
     * retried.
     */
    private static volatile boolean initialized;
    private static volatile boolean monitorStarted;
    /**
     * Together with anrHappenTimeMs, this arms the 10-minute window in which new SIGQUITs are
     * rejected. resetState leaves both untouched, so the window carries over from one round to the
     * next.
     */
    private static volatile boolean anrConfirmed;
    /**
     * True from an accepted SIGQUIT until the finally block of onTraceDumpFinish. While it is set,
     * a new SIGQUIT neither resets state nor starts another dump.
     */
    private static volatile boolean traceDumping;

    private static Context appContext;
    private static String tombstoneDir;
    private static String appVersion;
    private static long processStartTimeMs;
    /**
     * Holds 0 after a reset, -1 when the signal was judged not an ANR, and 1 when confirmed. It is
     * read by the barrier action.
     */
    private static volatile int anrCheckResult;
    /**
     * Recorded for every SIGQUIT that arrives while no dump is running, including ones rejected
     * later.
     */
    private static long sigquitReceiveTimeMs;
    /**
     * Recorded only when a dump is accepted. It measures dump duration and is reported when a
     * later SIGQUIT hits a running dump.
     */
    private static long sigquitTimeMs;
    private static long anrHappenTimeMs;
    /**
     * Set only at the end of a successful dump whose path matches pendingTracePath, so the barrier
     * action sees "" for failed or mismatched dumps.
     */
    private static volatile String dumpedTracePath = "";
    private static volatile String pendingTracePath = "";
    private static volatile String anrTracePath = "";

    //confirmAnrHappen 与 onTraceDumpFinish 都到达之后回调 onSigquitCheckFinish
    private static final CyclicBarrier traceDumpBarrier = new CyclicBarrier(2, new Runnable() {
        @Override
        public void run() {
            // The exception is caught here so a callback failure does not break the barrier and
            // surface as an await error in the thread that arrived last.
            try {
                AnrCallback callback = PapmHub.getAnrCallback();
                if (callback != null) {
                    callback.onSigquitCheckFinish(sigquitReceiveTimeMs, anrCheckResult, dumpedTracePath, anrTracePath);
                }
            } catch (Exception e) {
                PapmHub.getLogger().errorWithThrowable("Papm.AnrMonitor", "onSigquitCheckFinish callback error!", e);
            }
        }
    });

    /**
     * 初始化anr监控
     *
     * @param context 上下文
     * @return 初始化是否成功
     */
    public static int init(Context context, String tombstoneDir, String appVersion, long processStartTime) {
        // A repeat call returns 0 without storing the new arguments.
        if (initialized) {
            return 0;
        }
        appContext = context;
        AnrMonitor.tombstoneDir = tombstoneDir;
        AnrMonitor.appVersion = appVersion;
        // A non-positive start time falls back to the current time. The value becomes part of
        // every trace file name.
        if (processStartTime > 0) {
            processStartTimeMs = processStartTime;
        } else {
            processStartTimeMs = System.currentTimeMillis();
        }
        try {
            System.loadLibrary("tellevik_anr");
        } catch (Throwable e) {
            PapmHub.getLogger().warnWithThrowable("Papm.AnrMonitor", "load tellevik_anr failed", e);
            // Returns -1 on load failure and -2 on jniInit failure; initialized stays false in
            // both cases.
            return -1;
        }
        if (0 != jniInit()) {
            PapmHub.getLogger().error("Papm.AnrMonitor", "jni init failed");
            return -2;
        }
        initialized = true;
        return 0;
    }


    public static int start() {
        // Returns -101 before init and -102 on a repeat call. monitorStarted is set only when the
        // native start returns 0, so a failed start can be retried.
        if (!initialized) {
            PapmHub.getLogger().warn("Papm.AnrMonitor", "start anr monitor but not init!");
            return -101;
        }
        if (monitorStarted) {
            PapmHub.getLogger().warn("Papm.AnrMonitor", "start anr monitor duplicate!");
            return -102;
        }
        int ret = nativeStartSigquitDetective(tombstoneDir, appVersion, processStartTimeMs);
        monitorStarted = ret == 0;
        return ret;
    }

    /**
     * 每次收到信号，会进行一次anr确认
     */
    public static int confirmAnrHappen(long triggerTimeMs, String dumpedTraceOfNativeCodePath) {
        // This thread is the barrier's second party. Every exit, including the -1 and -2
        // rejections and the exception path, passes through the finally block that awaits the
        // barrier. It returns -1 on a SigquitChecker veto, -2 when the system check says not an
        // ANR, and 0 when confirmed or after an exception.
        AnrCallback callback = null;
        try {
            try {
                callback = PapmHub.getAnrCallback();
                // A nonzero result from the checker vetoes the ANR. An exception thrown by the
                // checker is only logged, and the system check still runs.
                SigquitChecker helper = NativeHandler.getInstance().getSigquitChecker();
                if (helper != null) {
                    int sigQuitCallbackRet = helper.onSigQuit();
                    if (0 != sigQuitCallbackRet) {
                        anrCheckResult = -1;
                        PapmHub.getLogger().warn("Papm.AnrMonitor",
                                String.format("sigquit callback check not anr: %d ",
                                        sigQuitCallbackRet));
                        if (callback != null) {
                            callback.sigquitCallbackNotAnr(sigQuitCallbackRet);
                        }
                        return -1;
                    }
                }
            } catch (Exception e) {
                PapmHub.getLogger().warnWithThrowable("Papm.AnrMonitor", "sigquit callback error!", e);
            }

            long st = System.currentTimeMillis();
            // Negative results mean not an ANR. Both 0 (NOT_RESPONDING) and 1 (process no longer
            // listed as running) count as confirmed.
            int ensureCheckResult = checkAnrHappen();
            if (ensureCheckResult < 0) {
                anrCheckResult = -1;
                PapmHub.getLogger().warn("Papm.AnrMonitor",
                        String.format("check not anr: %d ", ensureCheckResult));
                if (callback != null) {
                    long disTime = System.currentTimeMillis() - st;
                    callback.sigquitNotAnr(ensureCheckResult, disTime);
                }
                return -2;
            }

            // Set before the marker file is made. If file creation throws, the result stays 1 but
            // anrConfirmed stays false, so the 10-minute window is not armed.
            anrCheckResult = 1;
            if (callback != null) {
                long disTime = System.currentTimeMillis() - st;
                try {
                    callback.onAnrHappenedV2(triggerTimeMs, ensureCheckResult, disTime);
                } catch (Exception e) {
                    PapmHub.getLogger().warnWithThrowable("Papm.AnrMonitor", "onAnrHappenedV2 callback error!", e);
                }
            }
            // String.replace changes every occurrence, for example
            // ".../1700_1600_1234_1.2.sigquit_trace" becomes ".../1700_1600_1234_1.2.sigquit_anr".
            // A null path throws here and ends in the catch, which still returns 0.
            String anrTracePath = dumpedTraceOfNativeCodePath.replace(".sigquit_trace", ".sigquit_anr");
            File anrTraceFile = new File(anrTracePath);
            File dirFile = anrTraceFile.getParentFile();
            if (dirFile != null && !dirFile.exists()) {
                dirFile.mkdirs();
            }
            // An existing file is left as is, and its path is still recorded.
            anrTraceFile.createNewFile();
            AnrMonitor.anrTracePath = anrTraceFile.getAbsolutePath();
            anrConfirmed = true;
            anrHappenTimeMs = triggerTimeMs;
            return 0;
        } catch (Exception e) {
            PapmHub.getLogger().errorWithThrowable("Papm.AnrMonitor", "confirmAnrHappen error!", e);
            if (callback != null) {
                try {
                    callback.confirmAnrHappenError(e);
                } catch (Exception e1) {
                    PapmHub.getLogger().warnWithThrowable("Papm.AnrMonitor", "confirmAnrError callback error!", e1);
                }
            }
        } finally {
            try {
                traceDumpBarrier.await(15, TimeUnit.SECONDS);
            } catch (Exception e) {
                PapmHub.getLogger().errorWithThrowable("Papm.AnrMonitor", "wait trace dump error!", e);
                if (callback != null) {
                    try {
                        callback.waitTraceDumpError(e);
                    }  catch (Throwable ignore) {
                        PapmHub.getLogger().warnWithThrowable("Papm.AnrMonitor", "waitTraceDumpError callback error!", ignore);
                    }
                }
            }
        }
        // Reached only after the catch block, and returns 0 just as the confirmed path does.
        return 0;
    }

    /**
     * Decides whether a SIGQUIT starts a trace dump. It returns 0 to accept, -1 to -6 for the
     * rejection reasons below in that order of checks, and -999 for any unexpected Throwable. Only
     * an acceptance sets the pending path, sets the dumping flag and resets the barrier.
     */
    public static int fastCheckNeedDumpTraceAfterSigquit(long sigquitTimeMs, long flags) {
        AnrCallback callback = null;
        int ret;
        try {
            // Unless a dump is in progress, the reset happens before any early return, so a rejected
            // sigquit reports empty paths and anrCheckResult 0 instead of values left over from the previous one.
            if (!traceDumping) {
                resetState();
                AnrMonitor.sigquitReceiveTimeMs = sigquitTimeMs;
            }
            try {
                callback = PapmHub.getAnrCallback();
                if (callback != null) {
                    callback.receiveSigquitV2(sigquitTimeMs, flags);
                }
            } catch (Exception e) {
                PapmHub.getLogger().warnWithThrowable("Papm.AnrMonitor", "observer receiveSigquitV2 error!", e);
            }

            // If either of the two low flag bits is set, the signal is treated as a crash report
            // and rejected with -1.
            if ((flags & 0x00000001) == 0x00000001 ||
                    (flags & 0x00000002) == 0x00000002
            ) {
                ret = -1;
                PapmHub.getLogger().warn("Papm.AnrMonitor", "native check find crash.");
                if (callback != null) {
                    long disTime = System.currentTimeMillis() - sigquitTimeMs;
                    callback.sigquitNotAnr(-1, disTime);
                }
                return ret;
            }

            // Example: with an ANR confirmed at 1,000,000 ms, a SIGQUIT at 1,500,000 ms (diff
            // 500,000 < 600,000) returns -2. A SIGQUIT at 1,700,000 ms passes this check.
            if (anrConfirmed && sigquitTimeMs - anrHappenTimeMs < 10 * 60 * 1000) {
                ret = -2;
                PapmHub.getLogger().warn("Papm.AnrMonitor", "sigquit too frequent before last anr happen!");
                if (callback != null) {
                    callback.sigquitTooFrequent(sigquitTimeMs, anrHappenTimeMs);
                }
                return ret;
            }

            // State was not reset above, so the running round's fields stay intact. The callback
            // receives both the new signal time and the accepted one.
            if (traceDumping) {
                ret = -3;
                PapmHub.getLogger().warn("Papm.AnrMonitor", "sigquit trace dumping!");
                if (callback != null) {
                    callback.traceDumping(sigquitTimeMs, AnrMonitor.sigquitTimeMs);
                }
                return ret;
            }

            // Returns -4 for an empty directory or version and -5 when the directory cannot be
            // created.
            if (TextUtils.isEmpty(tombstoneDir) || TextUtils.isEmpty(appVersion)) {
                ret = -4;
                PapmHub.getLogger().error("Papm.AnrMonitor", "tombstone target error!");
                if (callback != null) {
                    callback.anrTraceTargetError(tombstoneDir, appVersion);
                }
                return ret;
            }

            File targetDir = new File(tombstoneDir);
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                ret = -5;
                PapmHub.getLogger().error("Papm.AnrMonitor", String.format("mk tombstone dir failed: %s", tombstoneDir));
                if (callback != null) {
                    callback.anrTraceTargetError(tombstoneDir, appVersion);
                }
                return ret;
            }

            // A nonzero ByteHook result is passed to the callback as is, while the caller gets -6.
            ret = ByteHook.init();
            if (ret != 0) {
                PapmHub.getLogger().error("Papm.AnrMonitor", String.format("ByteHook init failed: %d", ret));
                if (callback != null) {
                    callback.byteHookInitFailed(ret);
                }
                return -6;
            }

            // Example: time 1700, start 1600, pid 1234, version "1.2" gives
            // "1700_1600_1234_1.2.sigquit_trace". AnrTraceParser's path pattern reads these four
            // fields back.
            String targetFileName = sigquitTimeMs + "_" + processStartTimeMs + "_" + android.os.Process.myPid() + "_" + appVersion + ".sigquit_trace";

            String target = new File(targetDir, targetFileName).getAbsolutePath();
            if (callback != null) {
                try {
                    callback.startDumpTraceForSigquit(sigquitTimeMs, target);
                } catch (Exception e) {
                    PapmHub.getLogger().warnWithThrowable("Papm.AnrMonitor", "startDumpTraceForSigquit callback error!", e);
                }
            }
            pendingTracePath = target;
            AnrMonitor.sigquitTimeMs = sigquitTimeMs;
            traceDumping = true;

            // Reset last, so a barrier broken by an earlier timeout starts the new round unbroken.
            traceDumpBarrier.reset();
            return 0;
        } catch (Throwable t) {
            ret = -999;
            PapmHub.getLogger().warnWithThrowable("Papm.AnrMonitor", "sigQuitFastCallback error:", t);
            if (callback != null) {
                try {
                    callback.sigQuitFastCallbackError(t);
                } catch (Exception e1) {
                    PapmHub.getLogger().warnWithThrowable("Papm.AnrMonitor", "sigQuitFastCallbackError callback error!", e1);
                }
            }
        }
        return ret;
    }

    /**
     * trace收集完成停止监听 拼接自定义数据
     */
    public static void onTraceDumpFinish(final int ret, final String traceDumpedPath) {
        // This thread is the barrier's first party. A nonzero ret, or a path different from
        // pendingTracePath, returns early and leaves dumpedTracePath empty. The finally block
        // still clears traceDumping and awaits the barrier. A null path throws on the comparison
        // and ends in the Throwable catch.
        Map<String, String> appendData = null;
        AnrCallback callback = null;
        try {
            PapmHub.getLogger().info("Papm.AnrMonitor", String.format("dump trace for sigquit result %d, target: %s", ret, traceDumpedPath));
            callback = PapmHub.getAnrCallback();
            if (callback != null) {
                callback.dumpTraceFinishForSigquit(ret, traceDumpedPath, System.currentTimeMillis() - sigquitTimeMs);
            }
            //dump结果不成功则直接返回
            if (0 != ret) {
                PapmHub.getLogger().warn("Papm.AnrMonitor", "sigquit trace dump failed!");
                return;
            }
            if (!traceDumpedPath.equals(pendingTracePath)) {
                PapmHub.getLogger().warn("Papm.AnrMonitor", "trace dump finish but name error!");
                if (callback != null) {
                    callback.traceDumpNameError(traceDumpedPath, pendingTracePath);
                }
                return;
            }

            //拼接自定义数据
            PapmHub.getLogger().info("Papm.AnrMonitor", "start append custom data");
            CustomDataProvider customDataProvider = NativeHandler.getInstance().getCustomDataProvider();
            if (customDataProvider != null) {
                appendData = customDataProvider.getCustomData(22);
            }
            StringBuilder appendDataContent = new StringBuilder();
            // The header must match the marker AnrTraceParser looks for. For example, key "user"
            // with value "id=7" is written as "\n\nuser:\nid=7\n\n". Entries whose key or value
            // contains a blank line are skipped, because the parser ends a value at the first
            // empty line.
            appendDataContent.append("-----------------------append data-----------------------");
            if (appendData != null && !appendData.isEmpty()) {
                Set<String> keys = appendData.keySet();
                for (String key : keys) {
                    String value = appendData.get(key);
                    if (!TextUtils.isEmpty(key) && !key.contains("\n\n")
                            && !TextUtils.isEmpty(value) && !value.contains("\n\n")) {
                        appendDataContent.append("\n\n");
                        appendDataContent.append(key);
                        appendDataContent.append(":\n");
                        appendDataContent.append(value);
                        appendDataContent.append("\n\n");
                    }
                }
            }
            TraceFileWriter.getInstance().appendToFile(traceDumpedPath, appendDataContent.toString());
            PapmHub.getLogger().info("Papm.AnrMonitor", "start check process error state info");
            long st = System.currentTimeMillis();
            // Can block for about 10 s, since it polls up to 20 times with 500 ms sleeps.
            ActivityManager.ProcessErrorStateInfo errorStateInfo = getProcessErrorState();
            if (callback != null) {
                long disTime = System.currentTimeMillis() - st;
                callback.findProcessErrorStateInfoForAnr(errorStateInfo, disTime);
            }
            // The reason is non-empty only when the system reports NOT_RESPONDING with a message.
            String reason = getAnrReason(errorStateInfo);
            if (!TextUtils.isEmpty(reason)) {
                ExtraInfoWriter.write(traceDumpedPath, "reason_and_cpu_usage", reason);
            }
            PapmHub.getLogger().info("Papm.AnrMonitor", "trace generate finished.");
            // Written last, so the barrier action reports a path only for a dump that went through
            // every step above.
            dumpedTracePath = traceDumpedPath;
        } catch (Throwable throwable) {
            if (callback != null) {
                try {
                    callback.onDumpFinishCallbackError(throwable);
                } catch (Throwable ignore) {
                    PapmHub.getLogger().warnWithThrowable("Papm.AnrMonitor", "onDumpFinishCallbackError error!", ignore);
                }

            }
        } finally {
            // Cleared before waiting, so a SIGQUIT that arrives during the wait of up to 15 s is
            // no longer rejected as a running dump.
            traceDumping = false;
            try {
                traceDumpBarrier.await(15, TimeUnit.SECONDS);
            } catch (Exception e) {
                PapmHub.getLogger().errorWithThrowable("Papm.AnrMonitor", "wait anr confirm error!", e);
                if (callback != null) {
                    try {
                        callback.waitConfirmAnrError(e);
                    }  catch (Throwable ignore) {
                        PapmHub.getLogger().warnWithThrowable("Papm.AnrMonitor", "waitConfirmAnrError callback error!", ignore);
                    }
                }
            }
        }
    }

    /**
     * Clears only the per-round fields. anrConfirmed and anrHappenTimeMs survive, which keeps the
     * 10-minute window working across rounds.
     */
    private static void resetState() {
        anrCheckResult = 0;
        sigquitReceiveTimeMs = 0;
        pendingTracePath = "";
        dumpedTracePath = "";
        anrTracePath = "";
    }

    /**
     * Returns the first error-state entry for this pid, whatever its condition. It returns null
     * after 20 empty polls about 500 ms apart, without a context or ActivityManager, or on any
     * exception. An interrupted sleep is logged and polling continues.
     */
    private static ActivityManager.ProcessErrorStateInfo getProcessErrorState() {
        try {
            //get errorStateInfo
            if (appContext == null) {
                return null;
            }
            Object objAm = appContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager am = (ActivityManager) objAm;
            if (am == null) {
                return null;
            }
            long start = System.currentTimeMillis();
            for (int i = 0; i < 20; ++i) {
                List<ActivityManager.ProcessErrorStateInfo> tmpErrorList = am.getProcessesInErrorState();
                if (tmpErrorList != null) {
                    for (ActivityManager.ProcessErrorStateInfo tmpErrorItem : tmpErrorList) {
                        if (tmpErrorItem == null || tmpErrorItem.pid != android.os.Process.myPid())
                            continue;
                        long disTime = System.currentTimeMillis() - start;
                        PapmHub.getLogger().info("Papm.AnrMonitor", String.format("getProcessErrorStateInfo cost time: %d, condition: %d", disTime, tmpErrorItem.condition));
                        return tmpErrorItem;
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    PapmHub.getLogger().warnWithThrowable("Papm.XCrash", "sleep InterruptedException", e);
                }
            }
        } catch (Exception e) {
            PapmHub.getLogger().errorWithThrowable("Papm.AnrMonitor", "getProcessErrorStateInfo error:", e);
        }
        return null;
    }

    /**
     * Returns null unless the condition is NOT_RESPONDING. Otherwise it drops empty lines from
     * longMsg and ends each kept line with "\n", so "a\n\nb" becomes "a\nb\n". An empty or failing
     * message is returned as is.
     */
    private static String getAnrReason(ActivityManager.ProcessErrorStateInfo errorStateInfo) {
        if (errorStateInfo != null && errorStateInfo.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
            String longMsg = errorStateInfo.longMsg;
            if (!TextUtils.isEmpty(longMsg)) {
                try {
                    StringBuilder modifyMsg = new StringBuilder();
                    String[] lines = longMsg.split("\n");
                    if (lines != null) {
                        for (String line : lines) {
                            if (!TextUtils.isEmpty(line)) {
                                modifyMsg.append(line);
                                modifyMsg.append("\n");
                            }
                        }
                    }
                    return modifyMsg.toString();
                } catch (Throwable t) {
                    PapmHub.getLogger().warnWithThrowable("Papm.AnrMonitor", "getAnrReasonAndCpuUsage error", t);
                }
            }
            return longMsg;
        }
        return null;
    }

    /**
     * Polls up to 20 times, sleeping 500 ms while this pid is still running with NO_ERROR.
     * Results: NOT_RESPONDING gives 0, CRASHED gives -5, no longer running gives 1, and still
     * running with no error after every poll gives -4. Example: poll 1 sees running with NO_ERROR
     * and sleeps; poll 2 sees NOT_RESPONDING and breaks, giving 0. The condition is checked before
     * the running state, so NOT_RESPONDING wins even if the process is gone.
     */
    private static int checkAnrHappen() {
        if (appContext == null) {
            PapmHub.getLogger().warn("Papm.AnrMonitor", "please init AnrMonitor.");
            return -2;
        }

        //get am
        Object objAm = appContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager am = (ActivityManager) objAm;
        if (am == null) {
            PapmHub.getLogger().warn("Papm.AnrMonitor", "checkAnrHappen am is null, return.");
            return -3;
        }

        int selfPid = android.os.Process.myPid();
        boolean isRunningProcess = true;
        int processCondition = ActivityManager.ProcessErrorStateInfo.NO_ERROR;
        for (int i = 0; i < 20; ++i) {
            //get isRunningProcess
            List<ActivityManager.RunningAppProcessInfo> tmpRunningList = am.getRunningAppProcesses();
            // Both values are reset on each pass, so the result reflects only the latest poll.
            isRunningProcess = false;
            if (tmpRunningList != null) {
                for (ActivityManager.RunningAppProcessInfo tmpRunningItem : tmpRunningList) {
                    if (tmpRunningItem != null && tmpRunningItem.pid == selfPid) {
                        isRunningProcess = true;
                        break;
                    }
                }
            }

            //get processCondition
            processCondition = ActivityManager.ProcessErrorStateInfo.NO_ERROR;
            List<ActivityManager.ProcessErrorStateInfo> tmpErrorList = am.getProcessesInErrorState();
            if (tmpErrorList != null) {
                for (ActivityManager.ProcessErrorStateInfo tmpErrorItem : tmpErrorList) {
                    if (tmpErrorItem != null && tmpErrorItem.pid == selfPid) {
                        processCondition = tmpErrorItem.condition;
                        break;
                    }
                }
            }

            if (isRunningProcess && processCondition == ActivityManager.ProcessErrorStateInfo.NO_ERROR) {
                //进程仍在运行且没有错误状态，等待后重试
                PapmHub.getLogger().info("Papm.XCrash", "wait to ensure...");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    PapmHub.getLogger().warnWithThrowable("Papm.XCrash", "sleep InterruptedException", e);
                }
            } else {
                break;
            }
        }
        PapmHub.getLogger().info("Papm.XCrash", "checkAnrHappen running process: " + isRunningProcess + " processCondition: " + processCondition);
        if (processCondition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
            return 0;
        } else if (processCondition == ActivityManager.ProcessErrorStateInfo.CRASHED) {
            return -5;
        } else if (!isRunningProcess) {
            return 1;
        } else {
            return -4;
        }
    }

    private static native int jniInit();

    private static native int nativeStartSigquitDetective(
            String tombstonePath, String appVersion, long startTime);

    private static native int nativeCancelSigquitDetective();

}
