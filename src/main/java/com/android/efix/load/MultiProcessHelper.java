/*
 * Decides how and when an installed patch version takes effect across the app's processes.
 * onInstallFinished either handles a list of named processes or passes the request to
 * handleApplyScene. handleApplyScene records the version in StorageHelper's available directories.
 * For scene 1 it applies the version at once. For scene 2 it kills processes when the app is in
 * the background. For any other scene it preloads and kills processes at the next screen-off.
 * Kills are posted to BackgroundHandler's single thread, so they run in call order. runDex2oat
 * separately optimizes a dex file and reports how long that took.
 */
package com.android.efix.load;

import android.app.ActivityManager;
import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import cc.dorteza.ipcinvoker.d_2;
import cc.dorteza.ipcinvoker.g_2;
import cc.dorteza.ipcinvoker.p;
import cc.dorteza.ipcinvoker.p.b_2;

import com.melvetor.android.common.lifecycle.AppLifecycleListener;
import com.android.efix.EfixLogger;
import com.android.efix.storage.StorageHelper;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meco.core.dexopt.DexOptimizer;
import meco.core.dexopt.DexOptimizerCallback;

public class MultiProcessHelper {
    private static final String TAG = "EfixMultiProcessHelper";

    private final Context context;
    private final StorageHelper dirManager;
    /**
     * Selects whether applyPatchVersion applies the version here or hands it to VersionIpcHandler.
     * It also decides whether scene 2 watches the app state and whether killAppProcesses acts when
     * applyProcess is not 0.
     */
    private final boolean isMainProcess;

    MultiProcessHelper(Context context, StorageHelper dirManager, boolean isMainProcess) {
        this.context = context;
        this.dirManager = dirManager;
        this.isMainProcess = isMainProcess;
    }

    /**
     * Marks each named process's own available directory with the version. "main" is skipped
     * because onInstallFinished handles it separately. In scene 1 one hot-apply broadcast follows
     * for the whole list. If "main" was the only entry, the list is empty here, and scene 1 still
     * sends the broadcast.
     */
    private void applySpecifiedProcesses(int applyScene, long instrumentedVersion, List<String> processes) {
        for (String process : processes) {
            if ("main".equals(process)) {
                continue;
            }
            Logger.i(TAG, "apply specify process: %s.", process);
            dirManager.updateAvailable(instrumentedVersion, dirManager.getSpecifyAvailableDir(process));
        }
        if (applyScene == 1) {
            EBroadcast.sendHotApply(context, instrumentedVersion);
        }
    }

    /**
     * applyProcess 0 also marks the sub-process directory and, when killing, kills every other
     * process of this uid. applyProcess 1 touches only the main paths. applyScene 1 applies the
     * version at once. applyScene 2 waits for the app to go to the background. Any other scene,
     * including 0, waits for the screen to turn off.
     */
    private void handleApplyScene(
            final int applyScene, final long instrumentedVersion, final int applyProcess) {
        if (applyProcess == 0) {
            // When updateAvailable reports failure, the event is reported and prepareSubAvailable
            // runs. updateAvailable is not retried afterwards.
            if (!dirManager.updateAvailable(instrumentedVersion, dirManager.getSubAvailableDir())) {
                {
                    reportEvent("create_available_dir_sub_process_fail", instrumentedVersion);
                }
                dirManager.prepareSubAvailable();
            }
        }
        // default sits before case 2 but ends in a return, so it never falls into case 2. Case 2
        // runs only for applyScene 2.
        switch (applyScene) {
            case 1:
                if (!dirManager.updateAvailable(instrumentedVersion, dirManager.getAvailableDir())) {
                    // av目录不存在时，新建av目录
                    {
                        reportEvent("create_available_dir_fail", instrumentedVersion);
                    }
                    dirManager.prepareAvailable();
                }
                // applyProcess 2 reaches this point unchanged when onInstallFinished got a null or
                // empty list. Neither branch matches it, so scene 1 then only updates the
                // directory.
                if (applyProcess == 1) {
                    applyPatchVersion(instrumentedVersion);
                } else if (applyProcess == 0) {
                    // If applyPatchVersion throws, the broadcast is skipped and the failure is
                    // reported instead of propagating.
                    try {
                        applyPatchVersion(instrumentedVersion);
                        EBroadcast.sendHotApply(context, instrumentedVersion);
                    } catch (Exception ex) {
                        {
                            reportEvent("multi_proc_hotfix_exception", instrumentedVersion);
                        }
                        Logger.e(TAG, ex);
                    }
                }
                return;
            // Any exception from preload, the directory update or the receiver registration lands
            // in the catch below. If preload throws, no directory update happens and no receiver
            // is registered.
            default:
                try {
                    EfixLoaderManager.getInstance(context).preload(instrumentedVersion);
                    if (!dirManager.updateAvailable(instrumentedVersion, dirManager.getAvailableDir())) {
                        // av目录不存在时，新建av目录
                        {
                            reportEvent("create_available_dir_fail", instrumentedVersion);
                        }
                        dirManager.prepareAvailable();
                    }
                    Logger.i(TAG, "begin call register screen");
                    // The receiver lives in the current process. At the next screen-off,
                    // killAppProcesses decides what to kill. With applyProcess 1 in a sub-process,
                    // that decision kills nothing.
                    new ScreenOffReceiver(
                            context,
                            new ScreenOffReceiver.ScreenOffListener() {
                                @Override
                                public void onScreenOff() {
                                    Logger.i(TAG, "on screen off");
                                    killAppProcesses(context, applyProcess, instrumentedVersion);
                                }
                            });
                } catch (Exception ex) {
                    {
                        reportEvent("register_screen_off_exception", instrumentedVersion);
                    }
                    Logger.e(TAG, ex);
                }
                return;
            // Only the main process watches the app state. A sub-process in scene 2 just preloads
            // and updates the directory.
            case 2:
                try {
                    EfixLoaderManager.getInstance(context).preload(instrumentedVersion);
                    if (!dirManager.updateAvailable(instrumentedVersion, dirManager.getAvailableDir())) {
                        // av目录不存在时，新建av目录
                        {
                            reportEvent("create_available_dir_fail", instrumentedVersion);
                        }
                        dirManager.prepareAvailable();
                    }
                    if (isMainProcess) {
                        Logger.i(TAG, "begin detect app enter bg");
                        // If the app is already in the background, the kill happens immediately.
                        // Otherwise it happens on the next switch to the background.
                        if (!AppStatusManager.isAppForeground()) {
                            Logger.i(TAG, "app is on bg, kill app");
                            killAppProcesses(context, applyProcess, instrumentedVersion);
                        } else {
                            AppStatusManager.addListener(new AppLifecycleListener() {
                                @Override
                                public void onEnterBackground() {
                                    Logger.i(TAG, "app switch to bg, kill app");
                                    killAppProcesses(context, applyProcess, instrumentedVersion);
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    {
                        reportEvent("detect_bg_exception", instrumentedVersion);
                    }
                    Logger.e(TAG, ex);
                }
        }
    }

    /**
     * In the main process the hotfix is applied directly. In any other process the version and
     * VersionIpcHandler.class are passed through the call chain on p.
     * VersionIpcHandler.handleVersionIpc then applies the hotfix in the process where it runs.
     */
    private void applyPatchVersion(long version) {
        if (isMainProcess) {
            EfixUtils.applyHotfix(context, version);
        } else {
            EfixLogger.info(TAG, "call main process apply patch");
            p.a(context.getPackageName())
                    .b(2000L)
                    .c(b_2.REMOTE_AND_NOT_LAUNCH_PROCESS)
                    .d(VersionIpcHandler.class)
                    .a(null)
                    .d(version)
                    .c(null)
                    .e();
        }
    }

    /**
     * With applyProcess 0 every other own process is killed, and then this one. Otherwise only the
     * main process kills itself. For example, applyProcess 1 in a sub-process does nothing.
     */
    private void killAppProcesses(Context context, int applyProcess, long instrumentedVersion) {
        if (applyProcess == 0) {
            // Other processes are queued first because killing the current process ends every task
            // queued after it. The report is also made before this process's own kill is posted.
            killOtherProcesses(context);
            reportEvent("kill_all_process_when_off", instrumentedVersion);
            killCurrentProcess();
        } else if (isMainProcess) {
            reportEvent("kill_main_when_off", instrumentedVersion);
            killCurrentProcess();
        }
    }

    /**
     * Picks processes with the same uid but a different pid, skipping names that end in "_jss". A
     * missing ActivityManager or a null process list kills nothing.
     */
    private static void killOtherProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList =
                am.getRunningAppProcesses();
        if (runningAppProcessInfoList == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfoList) {
            if (appProcess.uid == Process.myUid() && appProcess.pid != Process.myPid()) {
                if (!isJssProcess(appProcess)) {
                    killProcess(appProcess.pid);
                }
            }
        }
    }

    private static void killCurrentProcess() {
        killProcess(Process.myPid());
    }

    /**
     * The kill is not immediate: it is posted to BackgroundHandler's single thread. Kills
     * therefore run in the order they were requested, so others go before the current process.
     */
    private static void killProcess(int pid) {
        Logger.i(TAG, "killProcess: %s.", pid);
        BackgroundHandler.post2(
                () -> {
                    killPid(pid);
                });
    }

    private static boolean isJssProcess(ActivityManager.RunningAppProcessInfo process) {
        // For example, a process named "p1_jss" is kept, while a null or empty name counts as not
        // matching and that process is killed.
        return !TextUtils.isEmpty(process.processName) && process.processName.endsWith("_jss");
    }

    private static void reportEvent(String eventName, long instrumentedVersion) {
        EfixUtils.report(eventName, instrumentedVersion, null);
    }

    /**
     * With applyProcess 2 and a non-empty list, "main" is handled as applyProcess 1 and the rest
     * as named processes. For example, ["main","p1"] runs handleApplyScene(scene, v, 1) and then
     * marks p1's directory. Any other combination goes straight to handleApplyScene.
     */
    public void onInstallFinished(
            final long instrumentedVersion, final int applyProcess, final int applyScene, List<String> specify) {
        Logger.i(
                TAG,
                "onInstallFinished %s, applyProcess: %s, applyScene: %s.",
                instrumentedVersion,
                applyProcess,
                applyScene);
        if (applyProcess == 2
                && specify != null
                && specify.size() > 0) {
            // The remove call below changes the caller's list in place, so the list passed in must
            // be modifiable.
            if (specify.contains("main")) {
                // 单独处理主进程
                handleApplyScene(applyScene, instrumentedVersion, 1);
            }
            // 从指定进程名列表中移除主进程名
            specify.remove("main");
            // 指定进程处理，通知所有指定进程更新av目录
            applySpecifiedProcesses(applyScene, instrumentedVersion, specify);
        } else {
            handleApplyScene(applyScene, instrumentedVersion, applyProcess);
        }
    }

    /** 执行dex2oat */
    void runDex2oat(File dexFile, final long version) {
        // Runs DexOptimizer on the file. The callbacks report the start, then success or failure
        // with the elapsed milliseconds. Any Throwable thrown while setting up or starting the
        // optimizer is caught here and reported as dex_opt_fail with its message.
        Logger.i(TAG, "doDex2oat %s.", dexFile.getAbsolutePath());
        try {
            final DexOptimizer dexOptimizer = new DexOptimizer();
            // elapsedRealtime is unaffected by wall-clock changes, so cost_time stays a true
            // duration in milliseconds.
            final long startTime = SystemClock.elapsedRealtime();
            dexOptimizer.setCallback(
                    new DexOptimizerCallback() {
                        @Override
                        public Handler createHandler(Looper looper) {
                            // Wraps whatever Looper the optimizer supplies in a Handler built
                            // through HandlerBuilder.
                            return HandlerBuilder.generate(ThreadBiz.Upgrade, looper)
                                    .buildOrigin("Efix#DexOptimizer");
                        }

                        @Override
                        public void onStart() {
                            {
                                reportEvent("begin_dex2oat", version);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            Map<String, Long> costTimes = new HashMap<>();
                            costTimes.put("cost_time", SystemClock.elapsedRealtime() - startTime);
                            EfixUtils.reportWithCosts("dex2oat_suc", version, null, costTimes);
                        }

                        @Override
                        public void onFail(String errorMsg) {
                            Map<String, Long> costTimes = new HashMap<>();
                            costTimes.put("cost_time", SystemClock.elapsedRealtime() - startTime);
                            EfixUtils.reportWithCosts("dex2oat_fail", version, null, costTimes);
                        }
                    });
            dexOptimizer.optimize(dexFile.getAbsolutePath(), context);
        } catch (Throwable th) {
            Logger.e(TAG, "DexOptimizer exception", th);
            EfixUtils.reportKeyValue("dex_opt_fail", version, "errMsg", th.getMessage());
        }
    }

    /**
     * Registers a receiver in its constructor and keeps no state. Each instance calls its listener
     * at most once, because the receiver unregisters itself after its first delivery.
     */
    public static class ScreenOffReceiver {
        public interface ScreenOffListener {

            void onScreenOff();
        }

        public ScreenOffReceiver(final Context context, final ScreenOffReceiver.ScreenOffListener listener) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // A null intent becomes an empty action. The listener is then not
                            // called, but the receiver is still unregistered.
                            String action = intent == null ? "" : intent.getAction();
                            Logger.i(TAG, "ScreenState onReceive action %s,", action);
                            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                                if (listener != null) {
                                    listener.onScreenOff();
                                }
                            }
                            context.unregisterReceiver(this);
                        }
                    },
                    intentFilter);
        }
    }

    /**
     * Receives the version as the data object. Non-Long data makes the cast throw
     * ClassCastException. A null version applies nothing.
     */
    public static class VersionIpcHandler implements d_2 {
        @Override
        public void a(Object data, g_2 callback) {
            handleVersionIpc((Long) data, callback);
        }

        public void handleVersionIpc(Long version, g_2<String> callback) {
            EfixLogger.infoFormat(TAG, "ipc in, version: %s", version);
            if (version != null) {
                // Uses the current Application as the context, since the incoming call carries
                // none.
                EfixUtils.applyHotfix(PddActivityThread.currentApplication(), version);
            }
        }
    }

    /**
     * Runs on BackgroundHandler's thread, which killProcess posts to.
     */
    private static void killPid(int pid) {
        Process.killProcess(pid);
    }
}
