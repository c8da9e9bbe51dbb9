/*
 * Singleton front end for native leak monitoring that keeps the plugin callback and three static
 * listener lists. Every access to these lists in this class happens under the NLeakDetector.class
 * lock. Registering the first so or backtrace listener resumes the matching periodic dump in
 * HookManager, and removing the last one pauses it. The report methods pass each begin, record and
 * end event to every non-null listener of that kind. startMonitor runs a series of checks, starts
 * the hook and then notifies the lifecycle listeners.
 */
package com.valdanor.pinduoduo.apm.nleak;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.android.bytehook.ByteHook;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.nleak.api.BacktraceReportCallback;
import com.valdanor.pinduoduo.apm.nleak.api.HookConfigFactory;
import com.valdanor.pinduoduo.apm.nleak.api.LeakPluginCallback;
import com.valdanor.pinduoduo.apm.nleak.api.LifecycleCallback;
import com.valdanor.pinduoduo.apm.nleak.api.SoReportCallback;
import com.valdanor.pinduoduo.apm.nleak.protocol.FrameLeakRecord;
import com.valdanor.pinduoduo.apm.nleak.protocol.SoLeakRecord;
import com.valdanor.pinduoduo.apm.xdl.PlaySessionConfigLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NLeakDetector {
    public static final String TAG = "Papm.NLeakDetector";

    private LeakPluginCallback leakPluginCallback;
    /**
     * Volatile for the double-checked creation in instance().
     */
    private static volatile NLeakDetector sInstance = null;

    /**
     * These lists are static, so they are shared by the whole process rather than held per
     * instance.
     */
    private static ArrayList<LifecycleCallback> lifecycleCallbacks = new ArrayList<>();
    private static ArrayList<SoReportCallback> soLeakCallbacks = new ArrayList<>();
    private static ArrayList<BacktraceReportCallback> backtraceCallbacks = new ArrayList<>();

    /**
     * Maps a module name to false on enter and true on exit. The instance monitor guards it, which
     * is a different lock from the class lock.
     */
    private HashMap<String, Boolean> moduleStateMap = new HashMap<>();

    public static NLeakDetector instance() {
        if (null == sInstance) {
            synchronized (NLeakDetector.class) {
                if (null == sInstance) {
                    sInstance = new NLeakDetector();
                }
            }
        }

        return sInstance;
    }

    /**
     * Set only after a full, successful startMonitor; a failed check leaves it false so that a
     * later call can try again.
     */
    private volatile boolean started = false;

    private NLeakDetector() {
    }

    private static LeakPluginCallback leakPluginCallback() {
        return NLeakDetector.instance().leakPluginCallback;
    }

    public LeakPluginCallback callback() {
        return leakPluginCallback;
    }

    /**
     * Passes the callback on to HookManager so that factory.create receives it. startMonitor
     * returns early while this callback is null.
     */
    public void init(LeakPluginCallback leakPluginCallback) {
        this.leakPluginCallback = leakPluginCallback;
        HookManager.getInstance().setLeakPluginCallback(leakPluginCallback);
    }

    /**
     * A repeated name overwrites the earlier state; the last call wins.
     */
    public synchronized void notifyNLeakSoEnter(String name) {
        NullSafeOps.safeHashMapPut(moduleStateMap, name, false);
    }

    public synchronized void notifyNLeakSoExit(String name) {
        NullSafeOps.safeHashMapPut(moduleStateMap, name, true);
    }

    /**
     * Builds a config map from the callback's trace count and size threshold as strings. With no
     * callback, each lifecycle listener gets an empty map. Listeners run while the class lock is
     * held.
     */
    public void notifyPluginStart() {
        synchronized (NLeakDetector.class) {
            HashMap<String, String> config = new HashMap<>();
            if (leakPluginCallback != null) {
                NullSafeOps.safeHashMapPut(config, "config_traceCount", Long.toString(leakPluginCallback.getTraceCount()));
                NullSafeOps.safeHashMapPut(config, "config_sizeThreshold", Long.toString(leakPluginCallback.getSizeThreshold()));
            }
            Iterator ll_it = NullSafeOps.safeArrayListIterator(NLeakDetector.lifecycleCallbacks);
            while (ll_it.hasNext()) {
                LifecycleCallback callback = (LifecycleCallback) ll_it.next();
                if (callback != null) {
                    callback.onPluginStart(config);
                }
            }
        }
    }

    /**
     * Signals the start of a so report; onSoReport and onSoReportEnd follow with the records and
     * the close of that report.
     */
    private static void onSoReportBegin() {
        synchronized (NLeakDetector.class) {
            Iterator ll_it = NullSafeOps.safeArrayListIterator(NLeakDetector.soLeakCallbacks);
            while (ll_it.hasNext()) {
                SoReportCallback callback = (SoReportCallback) ll_it.next();
                if (callback != null) {
                    callback.onReportBegin();
                }
            }
        }
    }

    private static void onSoReport(SoLeakRecord soLeakRecord) {
        synchronized (NLeakDetector.class) {
            Iterator ll_it = NullSafeOps.safeArrayListIterator(soLeakCallbacks);
            while (ll_it.hasNext()) {
                SoReportCallback callback = (SoReportCallback) ll_it.next();
                if (callback != null) {
                    callback.onReport(soLeakRecord);
                }
            }
        }
    }

    private static void onSoReportEnd() {
        synchronized (NLeakDetector.class) {
            Iterator ll_it = NullSafeOps.safeArrayListIterator(soLeakCallbacks);
            while (ll_it.hasNext()) {
                SoReportCallback callback = (SoReportCallback) ll_it.next();
                if (callback != null) {
                    callback.onReportEnd();
                }
            }
        }
    }

    /**
     * Same begin, record and end pattern as the so report, for the backtrace listeners.
     */
    private static void onBacktraceReportBegin() {
        synchronized (NLeakDetector.class) {
            Iterator ll_it = NullSafeOps.safeArrayListIterator(backtraceCallbacks);
            while (ll_it.hasNext()) {
                BacktraceReportCallback callback = (BacktraceReportCallback) ll_it.next();
                if (callback != null) {
                    callback.onReportBegin();
                }
            }
        }
    }

    private static void onBacktraceReport(FrameLeakRecord record) {
        synchronized (NLeakDetector.class) {
            Iterator ll_it = NullSafeOps.safeArrayListIterator(backtraceCallbacks);
            while (ll_it.hasNext()) {
                BacktraceReportCallback callback = (BacktraceReportCallback) ll_it.next();
                if (callback != null) {
                    callback.onReport(record);
                }
            }
        }
    }

    private static void onBacktraceReportEnd() {
        synchronized (NLeakDetector.class) {
            Iterator ll_it = NullSafeOps.safeArrayListIterator(backtraceCallbacks);
            while (ll_it.hasNext()) {
                BacktraceReportCallback callback = (BacktraceReportCallback) ll_it.next();
                if (callback != null) {
                    callback.onReportEnd();
                }
            }
        }
    }

    /**
     * Rejects a null callback, an empty name, and, when the plugin gives a whitelist, a name that
     * is not in it. A null whitelist lets every name through, and an empty array rejects every
     * name. The same object can be added twice.
     */
    public void registerBacktraceCallback(BacktraceReportCallback callback) {
        synchronized (NLeakDetector.class) {
            if (callback == null) {
                return;
            }

            if (TextUtils.isEmpty(callback.name())) {
                Log2.info(TAG, "IBacktraceReportCallback return null or empty String, return!");
                return;
            }
            if (leakPluginCallback != null && leakPluginCallback.backtraceCallbackWhitelist() != null) {
                boolean b = false;
                String[] names = leakPluginCallback.backtraceCallbackWhitelist();
                for (String tmp : names) {
                    if (NullSafeOps.safeStringEquals(tmp, callback.name())) {
                        b = true;
                        break;
                    }
                }

                if (!b) {
                    Log2.info(TAG, "backtrace callback not in whitelist! return!");
                    return;
                }
            }

            NLeakDetector.backtraceCallbacks.add(callback);
            Log2.info(TAG, "registerBacktraceCallback: " + callback.name());
            // A size of exactly 1 means this is the first listener, so only that registration
            // resumes the backtrace task; later ones leave it running.
            if (NullSafeOps.safeArrayListSize(NLeakDetector.backtraceCallbacks) == 1) {
                HookManager.getInstance().resumeBacktrace();
            }
        }
    }

    /**
     * ArrayList.remove drops only the first equal entry. Pausing happens only when the list
     * becomes empty.
     */
    public void unregisterBacktraceCallback(BacktraceReportCallback callback) {
        synchronized (NLeakDetector.class) {
            if (callback == null) {
                return;
            }

            NLeakDetector.backtraceCallbacks.remove(callback);
            Log2.info(TAG, "unregisterBacktraceCallback: " + callback.name());
            if (NLeakDetector.backtraceCallbacks.isEmpty()) {
                HookManager.getInstance().pauseBacktrace();
            }
        }
    }

    /**
     * Unlike the backtrace path, there is no whitelist check here; only null and an empty name are
     * rejected.
     */
    public void registerSoCallback(SoReportCallback callback) {
        synchronized (NLeakDetector.class) {
            if (callback == null) {
                return;
            }

            if (TextUtils.isEmpty(callback.name())) {
                Log2.info(TAG, "ISoReportCallback name() return null or empty String, return!");
                return;
            }

            NLeakDetector.soLeakCallbacks.add(callback);
            Log2.info(TAG, "registerSoCallback: " + callback.name());
            if (NullSafeOps.safeArrayListSize(NLeakDetector.soLeakCallbacks) == 1) {
                HookManager.getInstance().resumeSo();
            }
        }
    }

    public void unregisterSoCallback(SoReportCallback callback) {
        synchronized (NLeakDetector.class) {
            if (callback == null) {
                return;
            }

            NLeakDetector.soLeakCallbacks.remove(callback);
            Log2.info(TAG, "unregisterSoCallback: " + callback.name());

            if (NLeakDetector.soLeakCallbacks.isEmpty()) {
                HookManager.getInstance().pauseSo();
            }
        }
    }

    /**
     * Lifecycle listeners have no name check and do not touch the hook tasks; they receive only
     * onPluginStart.
     */
    public void registerLifecycleCallback(LifecycleCallback callback) {
        synchronized (NLeakDetector.class) {
            if (callback == null) {
                return;
            }

            NLeakDetector.lifecycleCallbacks.add(callback);
            Log2.info(TAG, "registerSoCallback: " + callback.name());
        }
    }

    public void unregisterLifecycleCallback(LifecycleCallback callback) {
        synchronized (NLeakDetector.class) {
            if (callback == null) {
                return;
            }

            NLeakDetector.lifecycleCallbacks.remove(callback);
            Log2.info(TAG, "unregisterLifecycleCallback: " + callback.name());
        }
    }

    /**
     * start must come before startHook, because startHook does nothing unless a config has been
     * set.
     */
    public void startHookAndReport(HookConfigFactory factory) {
        HookManager.getInstance().start(factory);
        HookManager.getInstance().startHook();
    }

    /**
     * Returns a copy taken under the instance lock, so the caller can iterate over it without
     * holding that lock.
     */
    public synchronized HashMap<String, Boolean> snapshotModuleStateMap() {
        return new HashMap<>(moduleStateMap);
    }

    /**
     * Runs once per process. Each failed check logs, returns and leaves started false. Because the
     * whole method holds the class lock, listener registration and report delivery wait until it
     * finishes.
     */
    public void startMonitor(Context context, HookConfigFactory factory) {
        synchronized (NLeakDetector.class) {
            if (started) {
                Log2.verbose(TAG, "monitor has started!");
                return;
            }

            if (leakPluginCallback == null || !leakPluginCallback.isEnabled()) {
                Log2.info(TAG, "disable native leak detect! return!!");
                return;
            }

            // A nonzero return from ByteHook.a() counts as failure; the same call also runs in the
            // HookManager constructor.
            if (ByteHook.a() != 0) {
                Log2.verbose(TAG, "byte hook init not success. return.");
                return;
            }

            if (!PlaySessionConfigLoader.init()) {
                Log2.verbose(TAG, "xdl init not success. return.");
                return;
            }

            if (!leakPluginCallback.isSoLoaded()) {
                Log2.info(TAG, "so not load! return!!");
                return;
            }

            // The hook is installed before the lifecycle listeners hear that the plugin has
            // started.
            startHookAndReport(factory);
            notifyPluginStart();
            this.started = true;

        }
    }
}
