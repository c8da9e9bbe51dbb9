/*
 * Singleton that sets up crash and ANR capture through the PapmHub layer and reports the results.
 * init runs doInit, then startCrashCapture. doInit keeps the plugin callback, builds the hub with
 * this object as its logger, custom-data provider, crash-file callback and SIGQUIT checker, and
 * installs a new default uncaught-exception handler. startCrashCapture posts work through the main
 * handler onto the work handler: it starts the hub, records the launch type and uploads cached
 * files, and 15 seconds later sets up protocol config and a network receiver that retries cached
 * uploads. Reporting methods and the three insertion-ordered callback sets all go through the
 * shared work thread.
 */
package com.valdanor.pinduoduo.apm.crash.capture;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apm.anr.AnrUploader;
import com.valdanor.pinduoduo.apm.anr.ApmRecord;
import com.valdanor.pinduoduo.apm.anr.trace.TraceExtraPathHelper;
import com.valdanor.pinduoduo.apm.crash.callback.CrashReportCallback;
import com.valdanor.pinduoduo.apm.crash.callback.CrashStateCallback;
import com.valdanor.pinduoduo.apm.crash.callback.ExceptionCallback;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ActivityLifecycleAdapter;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.api.StorageHelper;
import com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.common.utils.GcStats;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.common.utils.MsgQueueHooker;
import com.valdanor.pinduoduo.apm.common.utils.RuntimeUtils;
import com.valdanor.pinduoduo.apm.crash.ApplicationExitInfoReporter;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.apm.crash.data.NativeWrongBean;
import com.valdanor.pinduoduo.apm.crash.report.BuddyReportHelper;
import com.valdanor.pinduoduo.apm.crash.report.StartupWatchDog;
import com.valdanor.pinduoduo.apm.crash.report.CrashFiles;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.station.biztools.utils.IntentSender;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tellevik.CrashCallback;
import tellevik.CustomDataProvider;
import tellevik.Logger;
import tellevik.PapmHub;
import tellevik.SigquitChecker;

/**
 * One instance covers all four hub interfaces, because initCrashCapture passes this for the
 * logger, the custom-data provider, the exception and ANR callbacks, and the SIGQUIT checker.
 */
public class CrashPlugin implements CrashCallback, CustomDataProvider, Logger, SigquitChecker {
    /**
     * Volatile so the lock-free first read in getInstance never sees a half-built object under
     * double-checked locking.
     */
    private static volatile CrashPlugin instance;

    /**
     * These sets are only added to by tasks posted through WorkThreadManager, while holding the
     * set's own monitor. They are passed by reference to CrashExceptionHandler, CrashBuilder,
     * AnrUploader and WrongProcessor, so a callback added later is still seen there.
     */
    private final Set<CrashStateCallback> anrCallbacks = new LinkedHashSet<>();
    private final Set<CrashReportCallback> crashCallbacks = new LinkedHashSet<>();
    private final Set<ExceptionCallback> exceptionListeners = new LinkedHashSet<>();
    /**
     * Becomes true only at the end of doInit. It is read without a lock to choose a 0 or 1500 ms
     * delay when queuing reports.
     */
    private volatile boolean initialized = false;
    /**
     * doInit resets this to 0. When it is -1, the delayed task in startCrashCapture exits without
     * setting up protocol config or the network receiver.
     */
    private volatile int initState = 0;
    /**
     * Long.MAX_VALUE means no stop has been recorded yet. With a current time of 5000 ms, (5000 -
     * Long.MAX_VALUE) / 1000 is a large negative number, so the resume timeout check fails and no
     * startup report is sent.
     */
    private long backgroundTimestamp = Long.MAX_VALUE;
    /**
     * Set once a native crash file arrives. After that, onSigQuit refuses to handle any later
     * SIGQUIT.
     */
    private boolean crashHappened;
    /**
     * Copied from config.isUploadOnWifiOnly() in recordLaunchType. When true, each resume clears
     * backgroundTimestamp, so a resume with no stop before it cannot send a second startup report.
     */
    private boolean launchFlag = false;
    private com.valdanor.pinduoduo.apm.crash.callback.PluginCallback config;
    private CrashExceptionHandler uncaughtHandler;
    private com.valdanor.pinduoduo.apm.crash.callback.CrashEventListener monitor;
    private ApmConfig appInfo;
    private int apmSdkInitResult;
    private BroadcastReceiver networkReceiver;

    /**
     * A single runnable instance lets removeCallbacks drop a pending refresh before a new one goes
     * in, so at most one page-info update is waiting in the queue.
     */
    private Runnable pageInfoUpdater = new Runnable() {
        @Override
        public void run() {
            AnrTimeRecorder.updatePageInfo();
        }
    };

    /**
     * Registered in startCrashCapture, and only when CommonUtil.isCurrentProcess is true.
     */
    ActivityLifecycleAdapter activityCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityResumed(Activity activity) {
            // Seconds since the last stop. For example, stopped at 100000 ms and resumed at 400000
            // ms gives 300; with a 180-second timeout this posts reportStartUp("1", true).
            long secondsElapsed = (appInfo.getCurrentTime() - backgroundTimestamp) / 1000;
            PddHandler workHandler = WorkThreadManager.getInstance().getWorkHandler();
            if (secondsElapsed > config.getTimeoutSeconds()) {
                workHandler.post("CrashPlugin#reportUsageInfo", new Runnable() {
                    @Override
                    public void run() {
                        config.reportStartUp("1", true);
                    }
                });
            }
            // Removing first and then posting at the front of the queue means the page-info
            // refresh runs ahead of other queued work and is never queued twice.
            workHandler.removeCallbacks(pageInfoUpdater);
            workHandler.postAtFrontOfQueue("CrashPlugin#updatePageInfo", pageInfoUpdater);
            if (launchFlag) {
                backgroundTimestamp = Long.MAX_VALUE;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Any activity stop records the time, including one activity handing off to another. A
            // resume that follows right after therefore gives a small elapsed value and no report.
            backgroundTimestamp = appInfo.getCurrentTime();
            PddHandler workHandler = WorkThreadManager.getInstance().getWorkHandler();
            workHandler.removeCallbacks(pageInfoUpdater);
            workHandler.postAtFrontOfQueue("CrashPlugin#updatePageInfo", pageInfoUpdater);
        }
    };

    /**
     * Reads the config once here. doInit reads it again if it is still null.
     */
    private CrashPlugin() {
        appInfo = PapmContext.getInstance().getConfig();
    }

    //region public interface

    public static CrashPlugin getInstance() {
        // Fast path with no lock, once the volatile field is set.
        if (instance != null) {
            return instance;
        }

        synchronized (CrashPlugin.class) {
            if (instance != null) {
                return instance;
            }
            instance = new CrashPlugin();
        }
        return instance;
    }

    /**
     * Uses the same config clock as backgroundTimestamp and the resume timeout check.
     */
    public static long getElapsedTime() {
        return PapmContext.getInstance().getConfig().getCurrentTime();
    }

    public void markCrashHappened() {
        this.crashHappened = true;
    }

    @Override
    public int onSigQuit() {
        Log2.debug("Papm.Crash.Plugin", "onReceiveSigQuit");
        if (crashHappened) {
            Log2.debug("Papm.Crash.Plugin", "onReceiveSigQuit crash happened, return.");
            return -1;
        }

        if (ProtocolConfig.getInstance().isDebuggerAttached() && ProtocolConfig.getInstance().isDebugPortOpen()) {
            Log2.debug("Papm.Crash.Plugin", "onReceiveSigQuit isDebugging, return.");
            return -1;
        }

        return 0;
    }

    @Override
    public Map<String, String> getCustomData(int type) {
        try {
            if (type == 1) {
                return getAllCustomData(type);
            } else if (type == 2) {
                if (config == null || !config.isThreadLeakEnabled()) {
                    return null;
                } else {
                    return getCoreCustomData(type);
                }
            } else if (type == 22) {
                if (!config.isStackTraceEnabled()) {
                    return null;
                } else {
                    // Passes 2 rather than 22, so the core data gets the type-2 extras: the
                    // message-queue dump, the log data and the frozenLogData entry.
                    return getCoreCustomData(2);
                }
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Crash.Plugin", "customData error:", e);
        }
        return null;
    }

    protected Map<String, String> getAllCustomData(int type) {
        // getCoreCustomData and getOtherCustomData fill different keys, so both putAll calls keep
        // every entry. Neither method returns null, so the isEmpty checks are safe.
        Map<String, String> map = new HashMap<>();

        Map<String, String> coreData = getCoreCustomData(type);
        Map<String, String> otherData = getOtherCustomData(type);
        if (!coreData.isEmpty()) {
            map.putAll(coreData);
        }

        if (!otherData.isEmpty()) {
            map.putAll(otherData);
        }

        return map;
    }

    @Override
    public void debug(String tag, String msg) {
        Log2.debug(tag, msg);
    }

    @Override
    public void verbose(String tag, String msg) {
        Log2.verbose(tag, msg);
    }

    @Override
    public void warn(String tag, String msg, Throwable throwable) {
        Log2.warnWithCause(tag, msg, throwable);
    }

    @Override
    public void trace(String tag, String msg) {
        Log2.trace(tag, msg);
    }

    @Override
    public void error(String tag, String msg, Throwable throwable) {
        Log2.errorWithCause(tag, msg, throwable);
    }

    public void init(final com.valdanor.pinduoduo.apm.crash.callback.PluginCallback callback) {
        // The unlocked check skips the lock on repeat calls. doInit checks again while holding the
        // lock, so two threads calling at once still initialize only once.
        if (isInitialized()) {
            Log2.verbose("Papm.Crash.Plugin", "CrashPlugin duplicate init!");
            return;
        }

        doInit(callback);

        startCrashCapture();
    }

    public synchronized void doInit(final com.valdanor.pinduoduo.apm.crash.callback.PluginCallback callback) {
        // The callback must be stored before initCrashCapture, which reads
        // config.isCompressEnabled. If initCrashCapture throws, initialized stays false and a
        // later init can try again.
        if (isInitialized()) {
            Log2.verbose("Papm.Crash.Plugin", "CrashPlugin duplicate init!");
            return;
        }

        initState = 0;

        if (appInfo == null) {
            appInfo = PapmContext.getInstance().getConfig();
        }

        this.config = callback;

        monitor = config.getCrashListener();

        initCrashCapture();
        initialized = true;
    }

    public synchronized void startCrashCapture() {
        // 未初始化，直接退出
        if (!isInitialized()) {
            Log2.verbose("Papm.Crash.Plugin", "Please init crash capture, return!");
            return;
        }

        // The cold-start watchdog starts right away on the calling thread, before any of the
        // posted work.
        new StartupWatchDog().startWatchColdStartup();

        if (CommonUtil.isCurrentProcess(PapmContext.getInstance().getApplication())) {
            PapmContext.getInstance().addLifecycleListener(activityCallbacks);
        }

        // Posting to the main handler first means the hub starts only after the main looper
        // reaches this message. The work-thread step is then put at the front of that thread's
        // queue.
        WorkThreadManager.getInstance().getMainHandler2().post("CrashPlugin#preInitApmSdk", new Runnable() {
            @Override
            public void run() {
                final PddHandler workHandler = WorkThreadManager.getInstance().getWorkHandler();
                workHandler.postAtFrontOfQueue("CrashPlugin#initApmSdk", new Runnable() {
                    @Override
                    public void run() {
                        // apmSdkInitResult holds the value returned by PapmHub.initSdk in
                        // initCrashCapture and is only logged.
                        Log2.debug("Papm.Crash.Plugin", "apm sdk init: " + apmSdkInitResult + " elapsedRealTime: " + SystemClock.elapsedRealtime());
                        PapmHub.start();
                        // recordLaunchType runs before page info is cleared and before launchFlag
                        // is read by later lifecycle resumes.
                        recordLaunchType();
                        ApplicationExitInfoReporter.reportLastProcessExit();

                        AnrTimeRecorder.loadPrevious();
                        config.onCrashPrepared();
                        checkCachedTombstone();
                        TraceExtraPathHelper.cleanCachedTraceFiles();
                        // Passing true means cached crash files are skipped when
                        // AnrTimeRecorder.hasReportProcess() is true; ANR, buddy and wrong files
                        // are still checked.
                        uploadCachedInfo(true);
                        clearLastPageInfo();
                        if (config.isCrashEnabled()) {
                            // Called only for its side effect when crash capture is enabled.
                            // getCoreCustomData dumps the message queue under the same flag.
                            MsgQueueHooker.getInstance();
                        }

                        if (config.isAnrEnabled()) {
                            AnrTimeRecorder.startAnrWatch();
                        }

                        AnrTimeRecorder.updatePageInfo();

                        // Runs 15 seconds after the hub starts. If this step throws, it falls back
                        // to a non-launch cached upload, which checks crash files no matter
                        // whether the report process is alive.
                        workHandler.postDelayed("CrashPlugin#initApmCommonBean", new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Locks the plugin so this setup cannot overlap with doInit or
                                    // startCrashCapture running on another thread.
                                    synchronized (CrashPlugin.this) {
                                        if (initState == -1) {
                                            return;
                                        }

                                        AnrTimeRecorder.printFilesOfPapm();
                                        ProtocolConfig.getInstance().initConfig();
                                        registerNetworkReceiver();
                                    }
                                } catch (Throwable e) {
                                    Log2.error("Papm.Crash.Plugin", "", e);
                                    uploadCachedInfo(false);
                                }
                            }
                        }, 15000);
                    }
                });
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public com.valdanor.pinduoduo.apm.crash.callback.PluginCallback getConfig() {
        return config;
    }

    public com.valdanor.pinduoduo.apm.crash.callback.CrashEventListener getStats() {
        return monitor;
    }

    public Set<ExceptionCallback> getExceptionListeners() {
        // Returns the live set, not a copy. Code that iterates it should lock the set, since the
        // add tasks hold that monitor while writing.
        return exceptionListeners;
    }

    protected Set<CrashReportCallback> getCrashCallbacks() {
        return crashCallbacks;
    }

    protected Set<CrashStateCallback> getAnrCallbacks() {
        return anrCallbacks;
    }

    public void reportAopHandled(Throwable e) {
        reportException(e, "aophandled", null);
    }

    public void reportHandled(Throwable e) {
        reportException(e, "handled", null);
    }

    public void reportLego(Throwable e) {
        reportException(e, "lego", null);
    }

    public void reportException(Throwable e, final String crashType, Map<String, String> params) {
        // Passing a null thread makes logThrowable record the calling thread.
        logThrowable(e, null, crashType, params);
    }

    public void logThrowable(final Throwable e, Thread thread, final String crashType, final Map<String, String> params) {
        // A null throwable is only logged, and nothing is queued.
        if (e == null) {
            try {
                Log2.debug("Papm.Crash.Plugin", "crashType:" + crashType + ",logThrowable, e is null, return.");
            } catch (Throwable ignored) {
            }
            return;
        }

        // The thread is captured here, because the upload itself runs on the work thread, where
        // Thread.currentThread() would be a different thread.
        final Thread crashThread = thread == null ? Thread.currentThread() : thread;

        try {
            // The log call is wrapped in a try because getMessage or string building could throw,
            // and reporting must never raise an error into the caller.
            Log2.debug("Papm.Crash.Plugin", "crashType:" + crashType + ",logThrowable: " + e.getMessage());
        } catch (Throwable ignored) {
        }

        WorkThreadManager.getInstance().getWorkHandler().postDelayed("CrashPlugin#uploadCaughtException", new Runnable() {
            @Override
            public void run() {
                WrongProcessor.uploadCaughtException(e, crashThread, crashType, exceptionListeners, params);
            }
        }, initialized ? 0 : 1500);
    }

    public void reportNativeWrong(String tag, NativeWrongBean wrongBean) {
        uploadNativeWrong(tag, wrongBean, null);
    }

    public void uploadNativeWrong(final String tag, final NativeWrongBean wrongBean, final Map<String, String> params) {
        // Uses the same 0 or 1500 ms delay rule as logThrowable.
        WorkThreadManager.getInstance().getWorkHandler().postDelayed("CrashPlugin#uploadNativeWrong", new Runnable() {
            @Override
            public void run() {
                WrongProcessor.uploadNative(tag, wrongBean, params);
            }
        }, initialized ? 0 : 1500);
    }

    public void addExceptionListener(final ExceptionCallback listener) {
        // Adding is asynchronous, so the listener may not be in the set yet when this returns.
        // Adding the same listener twice has no effect because the target is a Set.
        WorkThreadManager.getInstance().postTask(new Runnable() {
            @Override
            public void run() {
                synchronized (exceptionListeners) {
                    exceptionListeners.add(listener);
                }
            }
        });
    }

    public void addAnrCallback(final CrashStateCallback callback) {
        WorkThreadManager.getInstance().postTask(new Runnable() {
            @Override
            public void run() {
                synchronized (anrCallbacks) {
                    anrCallbacks.add(callback);
                }
            }
        });
    }

    public void addCrashCallback(final CrashReportCallback callback) {
        WorkThreadManager.getInstance().postTask(new Runnable() {
            @Override
            public void run() {
                synchronized (crashCallbacks) {
                    crashCallbacks.add(callback);
                }
            }
        });
    }

    public ApmRecord getCrashRecord() {
        return AnrUploader.loadLatestAnrCallbackInfo();
    }

    public ExceptionBean getLastException() {
        return CrashBuilder.getLatestCrashInfo();
    }

    public List<ExceptionBean> getExceptionList(int exceptionType) {
        // Only returns records stored under this process's short name.
        return CrashBuilder.readRecentCrashInfos(PapmContext.getInstance().getShortProcessName(), exceptionType);
    }

    //endregion

    //region private interface

    private void registerNetworkReceiver() {
        // Only the main process listens for connectivity changes.
        boolean isMainProcess = PapmContext.getInstance().isMainProcess();
        if (!isMainProcess) {
            return;
        }

        Log2.debug("Papm.Crash.Plugin", "registerNetworkChangeBroadcastReceiver.");
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        Context application = PapmContext.getInstance().getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WorkThreadManager.getInstance().getWorkHandler().post("CrashPlugin#uploadCachedCrashAndAnrInfo", new Runnable() {
                    @Override
                    public void run() {
                        boolean isConnected = false;
                        try {
                            // If the connectivity check throws, the change is treated as a
                            // disconnect and nothing is uploaded.
                            isConnected = RuntimeUtils.isNetworkConnected();
                        } catch (Throwable t) {
                            //ignore
                        }

                        Log2.debug("Papm.Crash.Plugin", "receive CONNECTIVITY_CHANGE broadcast connected: " + isConnected);
                        if (!isConnected) {
                            return;
                        }

                        uploadCachedInfo(false);
                    }
                });
            }
        };
        // Below API 33 the IntentSender helper registers the receiver. From API 33 on,
        // RECEIVER_NOT_EXPORTED stops other apps from sending it broadcasts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

            IntentSender.registerReceiverSafe(application, receiver, intentFilter, "com.valdanor.pinduoduo.apm.crash.core.CrashPlugin", "b");
        } else {
            application.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        networkReceiver = receiver;
    }

    private void clearLastPageInfo() {
        // Runs only in the main process, and only while the app is not in the foreground.
        if (!PapmContext.getInstance().isMainProcess() || PapmContext.getInstance().isInForeground()) {
            return;
        }

        boolean shouldClean = false;
        // Reading, parsing and clearing all happen under the page-info lock, so no other writer
        // can change the entry partway through. An empty or missing value returns early.
        synchronized (AnrTimeRecorder.getPageInfoLock()) {
            String lastPageInfoJson = SafeCalls.getString(PapmContext.getInstance().getSharedPrefs(), AnrTimeRecorder.getPageInfoKey(), "");
            if (TextUtils.isEmpty(lastPageInfoJson)) {
                return;
            }

            Map<String, String> map = null;
            try {
                map = JsonFormatUtils.json2HashMap(new JSONObject(lastPageInfoJson));
            } catch (JSONException e) {
                Log2.error("Papm.Crash.Plugin", "mayClearLastPageInfo fail", e);
            }

            if (map == null) {
                return;
            }

            // 仅当记录的 pid 不是当前进程时才清除
            if (map.containsKey("pid")) {
                String pid = SafeCalls.get(map, "pid");
                // For example, a stored pid of "1234" with current pid 5678 sets shouldClean to
                // true. A map without a pid key leaves it false, and the entry is kept.
                shouldClean = Process.myPid() != UnboxGuard.intValue(Integer.valueOf(pid));
            }

            if (!shouldClean) {
                return;
            }

            // Writes an empty string and commits synchronously while still holding the lock,
            // instead of removing the key.
            PapmContext.getInstance().getSharedPrefs().edit().putString(AnrTimeRecorder.getPageInfoKey(), "").commit();
        }

        Log2.debug("Papm.Crash.Plugin", "clear lastPageInfo");
    }

    private void checkCachedTombstone() {
        // Any exception from the two tombstone checks is logged and ignored, so the startup chain
        // goes on.
        try {
            CrashBuilder.checkCachedNativeCrashTombstones();
            AnrUploader.checkCachedAnrTombstone();
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Crash.Plugin", "checkCachedCrashAndAnrTombstone error!", e);
        }
    }

    private void uploadCachedInfo(boolean isLaunching) {
        Log2.debug("Papm.Crash.Plugin", "uploadCachedCrashAndAnrInfo, isLaunch: " + isLaunching);

        // During the period AnrTimeRecorder.isFirstHalfHourOfOneDay reports, no cached files of
        // any kind are uploaded.
        if (AnrTimeRecorder.isFirstHalfHourOfOneDay()) {
            Log2.debug("Papm.Crash.Plugin", "uploadCachedCrashAndAnrInfo, isFirstTenMinutesOfOneDay return.");
            return;
        }

        boolean isProcessAlive = AnrTimeRecorder.hasReportProcess();
        // Crash files are skipped only when launching while the report process is alive. Launching
        // with it gone, or any non-launch call, checks them.
        if ((!isLaunching) || (!isProcessAlive)) {
            CrashBuilder.checkCachedCrashFiles();
        }

        // ANR, buddy and wrong files are checked on every call that gets past the time-of-day
        // gate.
        AnrUploader.checkCachedAnrFiles();
        BuddyReportHelper.checkCachedBuddyFiles();
        WrongProcessor.checkCachedWrongFiles();
        Log2.debug("Papm.Crash.Plugin", "uploadCachedCrashAndAnrInfo report process alive: " + isProcessAlive);
    }

    private void initCrashCapture() {
        // The version string joins three parts with '#': app version, protocol version, and the
        // version without dots, for example "6.2.0#3#620".
        String v = appInfo.getVersion() + "#" + com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig.getInstance().getProtocolVersion() + "#" + appInfo.getVersionNoDots();
        PapmHub.Builder builder = new PapmHub.Builder()
                .setVersion(v)
                .setLogger(this)
                .setTombstoneDir(CrashFiles.tombstoneDir())
                .setAppExitInfoEnabled(!ApplicationExitInfoReporter.isBeforeOreo())
                .setCustomDataProvider(this)
                .setExceptionCallback(this)
                .setSigquitChecker(this)
                .setAnrCallback(this)
                .setProcessName(PapmContext.getInstance().getProcessName());
        // Compression and the duration limit are passed to the builder only when the callback
        // enables compression.
        if (config.isCompressEnabled()) {
            builder.setCompressEnabled(true).setDurationLimit(PapmContext.getInstance().getDurationLimit());
        }

        // The SDK is initialized before the crash observer is set and before the uncaught handler
        // is replaced.
        apmSdkInitResult = PapmHub.initSdk(PapmContext.getInstance().getApplication(), builder);
        PapmHub.setCrashObserver(new TelleVikObserver());
        // The new handler is given whatever default handler was there before, plus the live
        // crashCallbacks set.
        uncaughtHandler = new CrashExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), crashCallbacks);
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    private Map<String, String> getCoreCustomData(int type) {
        // Whatever was filled in before an exception is still returned, so callers always get a
        // map, even an empty one.
        Map<String, String> dataMap = new HashMap<>();

        try {
            // 核心字段
            Map<String, String> basicData = new HashMap<>();

            String uid = PapmContext.getInstance().getConfig().getUserId();
            boolean foregrounded = false;
            // In the main process, foreground state comes from the context. Other processes read
            // "foreground" from the stored page info, where only "1" counts as foreground.
            if (PapmContext.getInstance().isMainProcess()) {
                foregrounded = PapmContext.getInstance().isInForeground();
            } else {
                Map<String, String> pageInfo = AnrTimeRecorder.getPageInfo();
                if (pageInfo != null) {
                    String isForeground = SafeCalls.get(pageInfo, "foreground");
                    foregrounded = "1".equals(isForeground);
                }
            }
            basicData.put("uid", uid);
            basicData.put("foreground", !foregrounded ? "0" : "1");
            String memoryInfo = MemoryUtils.getProcessMemoryInfo(PapmContext.getInstance().getApplication());
            basicData.put("memoryInfo", memoryInfo.trim());
            basicData.put("dataStorageSize", String.valueOf(DeviceUtil2.getAvailableDataSize()));
            basicData.put("pageLog", PapmContext.getInstance().getConfig().getUrlPrefix());
            // basicData is stored as one JSON string under a single key, not as separate entries.
            dataMap.put("basicData", JsonFormatUtils.toJson(basicData));

            Map<String, String> commonOtherData = PapmContext.getInstance().getCommonOtherData();
            dataMap.put("papm_common_other_data", JsonFormatUtils.toJson(commonOtherData));

            // 存活时长
            long consumeTime = SystemClock.elapsedRealtime() - PapmContext.getInstance().getProcessStartTimeMs();
            // The value is milliseconds from the process start time to now on the elapsedRealtime
            // clock.
            dataMap.put("liveTime", String.valueOf(consumeTime));
            // Type 1 adds nothing beyond the shared fields. Type 2 adds the queue dump and log
            // fields below. Other types are only logged.
            if (type == 1) {

            } else if (type == 2) {
                if (config.isCrashEnabled()) {
                    // 获取当前线程队列的信息
                    String msgInQueue = MsgQueueHooker.getInstance().dumpMessageQueue();
                    dataMap.put("msgInQueue", msgInQueue);
                }

                StringBuilder stringBuilder = new StringBuilder();
                StorageHelper reportConfig = config.getReportConfig();
                String msgLogData;
                // If reportConfig fills the builder, its text becomes msgLogData and isDumpStack
                // is recorded. Otherwise the crash tag is used. Either value is left out when
                // empty.
                if (reportConfig != null && reportConfig.appendTo(stringBuilder)) {
                    msgLogData = stringBuilder.toString();
                    dataMap.put("isDumpStack", String.valueOf(reportConfig.isEnabled()));
                } else {
                    msgLogData = getConfig().getCrashTag();
                }
                if (!TextUtils.isEmpty(msgLogData)) {
                    dataMap.put("msgLogData", msgLogData);
                }
                String frozenLogData = getConfig().getProcessName();
                if (!TextUtils.isEmpty(frozenLogData)) {
                    dataMap.put("frozenLogData", frozenLogData);
                }
            } else {
                Log2.verbose("Papm.Crash.Plugin", "not support to get custom data! type:" + type);
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Crash.Plugin", "get core custom data error!", e);
        }

        return dataMap;
    }

    private Map<String, String> getOtherCustomData(int type) {
        // Whatever was filled in before an exception is still returned as-is.
        Map<String, String> dataMap = new HashMap<>();

        try {
            // 补充字段
            Map<String, String> data = AnrTimeRecorder.getPageInfo();
            Map<String, String> tags;
            tags = PapmContext.getInstance().getConfig().getTags();
            // These three maps are merged in order: tags, then page info, then dynamic info. A
            // later map overwrites an earlier one on a shared key.
            Map<String, String> apmDynamicData = getConfig().getCustomInfo(type);
            Map<String, String> extraData = new HashMap<>();
            if (tags != null && !tags.isEmpty()) {
                extraData.putAll(tags);
            }

            if (data != null && !data.isEmpty()) {
                extraData.putAll(data);
            }

            if (apmDynamicData != null && !apmDynamicData.isEmpty()) {
                extraData.putAll(apmDynamicData);
            }
            dataMap.put("extraData", JsonFormatUtils.toJson(extraData));
            // 业务相关字段
            Map<String, String> businessData = new HashMap<>();
            Map<String, String> customData = null;
            // Type 1 collects extras from the crash callbacks. Type 2 collects them from the ANR
            // callbacks and also adds two config strings when they are non-empty.
            if (type == 1) {
                customData = CrashBuilder.collectExtraInfo(crashCallbacks);
            } else if (type == 2) {
                customData = CrashBuilder.collectExtraInfo(anrCallbacks);
                String ct = getConfig().getChannel();
                if (!TextUtils.isEmpty(ct)) {
                    dataMap.put("launchTimeCost", ct);
                }

                String mt = getConfig().getVersionName();
                if (!TextUtils.isEmpty(mt)) {
                    dataMap.put("methodTraceData", mt);
                }

                if (getConfig().isMainThreadBlockEnabled()) {
                    GcStats.GcInfo gcInfo = GcStats.getGcStats();
                    // Stores the literal string "null" when no GC stats are available, so the key
                    // is always present when the flag is on.
                    dataMap.put("gcInfo", gcInfo == null ? "null" : gcInfo.toString());
                }
            } else {
                Log2.verbose("Papm.Crash.Plugin", "not support to get custom data! type:" + type);
            }
            if (customData != null && !customData.isEmpty()) {
                businessData.putAll(customData);
            }
            // businessData is always written, as "{}" style JSON when no callback gave any extras.
            dataMap.put("businessData", JsonFormatUtils.toJson(businessData));
            // Thread names and priorities are added for every type, including unsupported ones.
            String threads = CommonUtil.getThreadInfos().toString();
            dataMap.put("allThreadNameAndPriority", threads);
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Crash.Plugin", "get other custom data error!", e);
        }

        return dataMap;
    }

    private void recordLaunchType() {
        // "0": 主进程启动，"2": 首个启动的非主进程
        String launchType = "0";
        // A process where CommonUtil.isCurrentProcess is false is reported only when it is the
        // only known process name, or no names are known, and reporting is enabled.
        if (!CommonUtil.isCurrentProcess(PapmContext.getInstance().getApplication())) {
            Set<String> names = PapmContext.getInstance().getProcessNames();
            // For example, a process names set of {"main", "push"} has size 2, so the method
            // returns early. launchFlag then keeps its default of false.
            if (names != null && names.size() > 1) {
                Log2.debug("Papm.Crash.Plugin", "current process is not the first start process or main process, return.");
                return;
            }

            if (!config.isReportEnabled()) {
                Log2.debug("Papm.Crash.Plugin", "not enable first launch process tracker, return.");
                return;
            }

            launchType = "2";
        }

        // The launch-type report is sent before launchFlag is updated, so launchFlag is set only
        // when a report went out.
        config.reportStartUp(launchType, true);

        launchFlag = config.isUploadOnWifiOnly();
    }

    @Override
    public void onCrashFile(String crashFile, String logContent) {
        // A null or empty path is ignored.
        if (TextUtils.isEmpty(crashFile)) {
            return;
        }

        // The crash flag is set before tombstone marking and parsing, so any SIGQUIT arriving
        // during that work is already refused. Paths with neither suffix are ignored.
        if (crashFile.endsWith(".native.xcrash")) {
            markCrashHappened();
            TombstoneMarker.mark(crashFile);
            CrashBuilder.onNativeCrashHappened(crashFile, logContent, crashCallbacks, false, true);
        } else if (crashFile.endsWith(".anr.xcrash")) {
            // ANR files go to AnrUploader together with the live ANR callback set.
            AnrUploader.parseAndUploadAnrInfo(crashFile, false, anrCallbacks);
        }
    }

    //endregion
}
