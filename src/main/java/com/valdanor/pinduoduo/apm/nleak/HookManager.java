/*
 * Singleton that installs the native leak hooks from a factory-built config and runs two
 * self-rescheduling dump tasks on the shared work handler. Call order is setLeakPluginCallback,
 * then start, then startHook; a resume call posts a task, and a pause call stops it from
 * reposting. Each task first checks whether the backtraceDelay window since startHook has passed;
 * if so, it unhooks once and stops reposting. After unhooking, the native dumps are skipped. The
 * pause flags and the reposting share one lock, so a pause and a repost cannot interleave.
 */
package com.valdanor.pinduoduo.apm.nleak;

import android.os.SystemClock;

import com.bytedance.android.bytehook.ByteHook;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.nleak.api.HookConfigFactory;
import com.valdanor.pinduoduo.apm.nleak.api.LeakPluginCallback;
import com.valdanor.pinduoduo.apm.nleak.protocol.FrameLeakRecordWrapper;

import java.util.ArrayList;

public class HookManager {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile HookManager instance = null;

    private HookConfig config;
    private LeakPluginCallback leakPluginCallback;

    /**
     * Becomes true only in start; until then startHook and both schedule methods do nothing.
     */
    private boolean configured = false;
    /**
     * Set from elapsedRealtime when startHook runs; isTimeoutExpired measures from this value.
     */
    private long lastHookTime = 0L;
    /**
     * Nothing shown resets this flag, so once it is set the dumps stay off for the life of the
     * process.
     */
    private volatile boolean unhooked = false;

    /**
     * Written under lock; each task reads its flag under the same lock before reposting itself.
     */
    private volatile boolean backtracePaused = false;
    private volatile boolean soPaused = false;
    private Object lock = new Object();

    /**
     * ByteHook.a() runs exactly once here, when the singleton is first created.
     */
    private HookManager() {
        // 初始化bytehook
        ByteHook.a();
    }

    private void dumpBackTraceSafely() {
        if (!unhooked) {
            getInstance().dumpBackTrace();
        }
    }

    private void dumpSoSafely() {
        if (!unhooked) {
            getInstance().dumpSo();
        }
    }

    /**
     * Runs the backtrace dump and reposts itself every getSoDelay() ms. removeCallbacks before
     * postDelayed keeps at most one pending copy. A pause only blocks the repost; a run that is
     * already queued still fires once.
     */
    private Runnable backtraceTask = new Runnable() {
        @Override
        public void run() {
            if (tryAutoUnhook()) {
                return;
            }

            dumpBackTraceSafely();
            synchronized (lock) {
                if (!backtracePaused) {
                    WorkThreadManager.getInstance().getWorkHandler().removeCallbacks(backtraceTask);
                    WorkThreadManager.getInstance().getWorkHandler().postDelayed("Papm#NLeakMonitor", this, config.getSoDelay());
                }
            }
        }
    };

    /**
     * Same loop as backtraceTask, but it calls dumpSo and its period is getTimeoutMs().
     */
    private Runnable soTask = new Runnable() {
        @Override
        public void run() {
            if (tryAutoUnhook()) {
                return;
            }

            dumpSoSafely();
            synchronized (lock) {
                if (!soPaused) {
                    WorkThreadManager.getInstance().getWorkHandler().removeCallbacks(soTask);
                    WorkThreadManager.getInstance().getWorkHandler().postDelayed("Papm#NLeakMonitor", this, config.getTimeoutMs());
                }
            }
        }
    };

    /**
     * Called only from resumeBacktrace, which already holds lock.
     */
    private void scheduleBacktraceTask() {
        if (configured) {
            WorkThreadManager.getInstance().getWorkHandler().postDelayed("Papm#NLeakMonitor", backtraceTask, config.getSoDelay());
        }
    }

    private void scheduleSoTask() {
        if (configured) {
            WorkThreadManager.getInstance().getWorkHandler().postDelayed("Papm#NLeakMonitor", soTask, config.getTimeoutMs());
        }
    }

    /**
     * Returning true makes the calling task return before it reposts, which ends its loop.
     */
    private boolean tryAutoUnhook() {
        if (isTimeoutExpired()) {
            unhook();
            return true;
        }

        return false;
    }

    /**
     * A backtraceDelay of zero or less disables auto-unhook. Example: delay 60000, hooked at 1000,
     * now 61000 gives 60000 >= 60000, so the window has expired.
     */
    private boolean isTimeoutExpired() {
        if (config.getBacktraceDelay() <= 0) {
            return false;
        }

        return (SystemClock.elapsedRealtime() - lastHookTime) >= config.getBacktraceDelay();
    }

    /**
     * The guard keeps doUnHook to a single native call when both tasks expire.
     */
    private void unhook() {
        if (unhooked) {
            return;
        }

        doUnHook();
        unhooked = true;
    }

    public static HookManager getInstance() {
        if (instance == null) {
            synchronized (HookManager.class) {
                if (instance == null) {
                    instance = new HookManager();
                }
            }
        }
        return instance;
    }

    public void setLeakPluginCallback(LeakPluginCallback callback) {
        this.leakPluginCallback = callback;
    }

    /**
     * The factory receives the callback stored earlier, so setLeakPluginCallback must come first
     * for the config to see it.
     */
    public void start(HookConfigFactory factory) {
        this.config = factory.create(leakPluginCallback);
        configured = true;
    }

    /**
     * The time is recorded before the hook goes in, so the auto-unhook window covers the whole
     * hooked period.
     */
    public void startHook() {
        if (configured) {
            lastHookTime = SystemClock.elapsedRealtime();
            getInstance().doHook(config.getStackDepth(),
                    config.getBacktraceWhitelist(),
                    config.getSoWhitelist(),
                    config.getPackedSize(),
                    config.getPackedTime());
        }
    }

    /**
     * The methods from here down are implemented in native code; doHook receives the values packed
     * by HookConfig.
     */
    public native void doHook(int stackDepth,
                              String[] backtraceWhitelist,
                              String[] soWhitelist,
                              long packedSize,
                              long packedTime);

    public native void doUnHook();

    public native ArrayList<FrameLeakRecordWrapper> traceGet();

    public native void traceBegin(String tag, long slotCount, long slotDataSize);

    public native void traceLog(long index);

    public native void traceLogEnd();

    public native void dumpSo();

    public native void dumpBackTrace();

    /**
     * Only sets the flag; the next run of the task sees it and does not repost.
     */
    public void pauseBacktrace() {
        synchronized (lock) {
            backtracePaused = true;
        }
    }

    public void pauseSo() {
        synchronized (lock) {
            soPaused = true;
        }
    }

    /**
     * Clears any pending run and posts a new one with the full delay, so repeated resumes never
     * stack. Before start this only clears the flag, because scheduling needs configured.
     */
    public void resumeBacktrace() {
        synchronized (lock) {
            backtracePaused = false;
            WorkThreadManager.getInstance().getWorkHandler().removeCallbacks(backtraceTask);
            scheduleBacktraceTask();
        }
    }

    /**
     * Same as resumeBacktrace, for the so task.
     */
    public void resumeSo() {
        synchronized (lock) {
            soPaused = false;
            WorkThreadManager.getInstance().getWorkHandler().removeCallbacks(soTask);
            scheduleSoTask();
        }
    }
}
