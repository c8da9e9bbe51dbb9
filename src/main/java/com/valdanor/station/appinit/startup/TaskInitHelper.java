/*
 * Runs the app's startup work in stages. initTasks builds an ordered list of base tasks and runs
 * each with the current application, logging and continuing past any exception, then starts xlog
 * upload. setApplicationLike has to be called before initTasks so TinkerInitTask is built with the
 * wrapper. runStartupTasks starts Titan, schedules the deferred Titan and versioned tasks one
 * second later, runs the core (main process only), optional and secondary tasks, and registers
 * idle-stage work. The isMainProcess flag is set in initTasks and read by every later stage.
 */
package com.valdanor.station.appinit.startup;

import android.app.PddActivityThread;
import android.os.SystemClock;
import android.util.Log;

import com.valdanor.almighty.bootstrap.AlmightyBootstrap;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.avoid.QueuedWorkHook;
import com.valdanor.pinduoduo.arch.config.internal.util.ConfigUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.almighty.AlmightyCmtvReporter;
import com.valdanor.station.almighty.AlmightyConfigSystemImpl;
import com.valdanor.station.almighty.AlmightyFileSystemImpl;
import com.valdanor.station.almighty.AlmightyMMKVStorage;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.inittask.ApmInitTask;
import com.valdanor.station.appinit.inittask.AuthInitTask;
import com.valdanor.station.appinit.inittask.DokoDoorInitTask;
import com.valdanor.station.appinit.inittask.DynamicSoSetupInitTask;
import com.valdanor.station.appinit.inittask.EFixInitTask;
import com.valdanor.station.appinit.inittask.EnvInitTask;
import com.valdanor.station.appinit.inittask.EventInitTask;
import com.valdanor.station.appinit.inittask.ExternalStorageInitTask;
import com.valdanor.station.appinit.inittask.FoundationInitTask;
import com.valdanor.station.appinit.inittask.GalerieInitTask;
import com.valdanor.station.appinit.inittask.HomeInitTask;
import com.valdanor.station.appinit.inittask.IdleFontInitTask;
import com.valdanor.station.appinit.inittask.LeakInitTask;
import com.valdanor.station.appinit.inittask.LifecycleCallbackInitTask;
import com.valdanor.station.appinit.inittask.MecoInitTask;
import com.valdanor.station.appinit.inittask.MediaApiInitTask;
import com.valdanor.station.appinit.inittask.NetworkInitTask;
import com.valdanor.station.appinit.inittask.NovaAdapterInitTask;
import com.valdanor.station.appinit.inittask.PowerMonitorInitTask;
import com.valdanor.station.appinit.inittask.RemoteConfigInitTask;
import com.valdanor.station.appinit.inittask.RouterInitTask;
import com.valdanor.station.appinit.inittask.SensitiveApiInitTask;
import com.valdanor.station.appinit.inittask.SoLoaderInitTask;
import com.valdanor.station.appinit.inittask.TinkerInitTask;
import com.valdanor.station.appinit.inittask.TitanInitTask;
import com.valdanor.station.appinit.inittask.TitanInitTask2;
import com.valdanor.station.appinit.inittask.TrackerInitTask;
import com.valdanor.station.appinit.inittask.UpgradeInitTask;
import com.valdanor.station.appinit.inittask.VersionedTaskPlaceholder;
import com.valdanor.station.appinit.xlog.XlogInitTask;
import com.valdanor.station.appinit.xlog.XlogUploadManager;
import com.valdanor.station.biztools.ocr.OcrComponentManager;
import com.valdanor.station.biztools.pda.PdaHelper;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.station.util.DeviceRomUtil;
import com.valdanor.station.util.StartupUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import xmg.mobilebase.kenit.entry.ApplicationLike;

/**
 * 将启动各任务分多次阶段执行
 *
 */
public class TaskInitHelper {

    /**
     * Set only in initTasks. Until then it reads false, so core tasks, the OCR idle fetch and the
     * versioned task are skipped if runStartupTasks runs first.
     */
    static boolean isMainProcess = false;

    /**
     * Passed to TinkerInitTask when initTasks builds its list; a later setApplicationLike does not
     * reach a task that was already created.
     */
    private static ApplicationLike applicationLike;

    public static void initTasks() {
        isMainProcess = StartupUtils.isMainProcess(PddActivityThread.getApplication());
        // Tasks run in insertion order, so each one starts only after every task above it has run
        // or thrown.
        List<AppCreateCallback> list = new ArrayList<>();
        list.add(new ApmInitTask());
        list.add(new XlogInitTask());
        list.add(new EFixInitTask());
        list.add(new DokoDoorInitTask());
        list.add(new FoundationInitTask());
        list.add(new SoLoaderInitTask());
        list.add(new SensitiveApiInitTask());

        //auth
        list.add(new AuthInitTask());
        //env
        list.add(new EnvInitTask());
        //init abTest module
        list.add(new RemoteConfigInitTask());
        // The local start time is taken when the list is built, just before the loop starts.
        list.add(new TinkerInitTask(applicationLike, TimeStamp.getRealLocalTimeV2()));
        list.add(new NetworkInitTask());
        list.add(new EventInitTask());
        list.add(new IdleFontInitTask());
        Iterator iterator = NullSafeOps.safeListIterator(list);
        while (iterator.hasNext()) {
            AppCreateCallback callback = (AppCreateCallback) iterator.next();
            // Null entries are skipped. An exception from one task is logged at debug level and
            // the loop moves on to the next task.
            if (callback != null) {
                try {
                    callback.onAppCreate(PddActivityThread.getApplication());
                } catch (Exception e) {
                    Logger.d("TaskInitHelper", NullSafeOps.safeExceptionMessage(e));
                }
            }
        }
        Logger.i("TaskInitHelper", "xlog init");
        // Runs after every listed task, including XlogInitTask, has had its turn.
        XlogUploadManager.getInstance().init(PddActivityThread.getApplication());
    }

    public static void setApplicationLike(ApplicationLike applicationLike) {
        TaskInitHelper.applicationLike = applicationLike;
    }

    public static void initAlmighty() {
        // Setup receives storage, reporting, config and file system adapters built around the
        // application. isReady() is called afterwards and its result is discarded.
        AlmightyBootstrap.getInstance().setup(PddActivityThread.getApplication(),
                new AlmightyMMKVStorage(),
                new AlmightyCmtvReporter(),
                new AlmightyConfigSystemImpl(PddActivityThread.getApplication()),
                new AlmightyFileSystemImpl(PddActivityThread.getApplication()));
        AlmightyBootstrap.getInstance().isReady();
    }


    public static void runStartupTasks() {
        // The timing covers only the synchronous TitanInitTask2 run and is recorded under var3_ct.
        long startTs = SystemClock.elapsedRealtime();

        new TitanInitTask2().onAppCreate(PddActivityThread.getApplication());
        AppStartMonitor.getInstance().recordStep("var3_ct", SystemClock.elapsedRealtime() - startTs);
        // Queues the deferred work for one second later, before the remaining stages run on this
        // thread.
        scheduleTitanInit();

        // Order: core tasks (main process only), then optional, then secondary.
        initCoreTasks();
        initOptionalTask();
        initSecondaryTasks();


        // OCR components are fetched on an IO thread once startup completes, only in the main
        // process and never on PDA devices.
        if (isMainProcess && !AppInfo.isPda()) {
            StartupIdleHelper.register(new StartupStageListener() {
                @Override
                public void onComplete(boolean isFirstLaunch) {
                    ThreadPool.getInstance().ioTask(ThreadBiz.Startup, "", new Runnable() {
                        @Override
                        public void run() {
                            Logger.i("TaskInitHelper", "onStartupIdle fetchOcrComp");
                            OcrComponentManager.getInstance().fetchComponents(false, "start");
                        }
                    });
                }
            });
        }

        // On a first launch, runIdleTasks is not called from here.
        if (!StartupUtils.isFirstLaunch(PddActivityThread.getApplication())) {
            TaskInitHelper.runIdleTasks();
        }
    }

    public static void runIdleTasks() {
        // PdaHelper.init runs at once. When the A/B switch is on (its default), the four later
        // steps wait for startup completion; otherwise they run immediately in the same order.
        PdaHelper.init();
        if (AbTest.isTrue("ab_after_init_task_5190", true)) {
            StartupIdleHelper.register(new StartupStageListener() {
                @Override
                public void onComplete(boolean isFirstLaunch) {
                    hideHiddenApiWarning();
                    ByteHookUtils.fixThreadExitCallback();
                    DeviceRomUtil.init();
                    QueuedWorkHook.install();
                }
            });
        } else {
            hideHiddenApiWarning();
            ByteHookUtils.fixThreadExitCallback();
            DeviceRomUtil.init();
            QueuedWorkHook.install();
        }
    }

    /**
     * Maps the three idle stages to their helpers, each override calling super first. Completion
     * runs the home idle tasks, idle runs the home ready tasks, and user idle runs
     * UserIdleTaskHelper.
     */
    public static void registerUserIdleCallbacks() {
        StartupIdleHelper.register(new StartupStageListener() {
            @Override
            public void onComplete(boolean isFirstLaunch) {
                super.onComplete(isFirstLaunch);
                HomeIdleTaskHelper.onHomeIdle();
            }

            @Override
            public void onIdle(boolean isFirstLaunch) {
                super.onIdle(isFirstLaunch);
                HomeReadyTaskHelper.onHomeReady();
            }

            @Override
            public void onUserIdle(boolean isFirstLaunch) {
                super.onUserIdle(isFirstLaunch);
                UserIdleTaskHelper.onUserIdle();
            }
        });
    }

    private static void initCoreTasks() {
        // 非主进程只允许初始化部分基础Task
        if (!isMainProcess) {
            return;
        }
        new VersionedTaskPlaceholder().onAppCreate(PddActivityThread.getApplication());
        new HomeInitTask().onAppCreate(PddActivityThread.getApplication());
        new RouterInitTask().onAppCreate(PddActivityThread.getApplication());
        new GalerieInitTask().onAppCreate(PddActivityThread.getApplication());
        new LeakInitTask().onAppCreate(PddActivityThread.getApplication());
        new MediaApiInitTask().onAppCreate(PddActivityThread.getApplication());
        new LifecycleCallbackInitTask().onAppCreate(PddActivityThread.getApplication());
        new DynamicSoSetupInitTask().onAppCreate(PddActivityThread.getApplication());
        new UpgradeInitTask().onAppCreate(PddActivityThread.getApplication());
    }

    private static void initSecondaryTasks() {
        new TrackerInitTask().onAppCreate(PddActivityThread.getApplication());
        new MecoInitTask().onAppCreate(PddActivityThread.getApplication());
        new PowerMonitorInitTask().onAppCreate(PddActivityThread.getApplication());
        new ExternalStorageInitTask().onAppCreate(PddActivityThread.getApplication());
    }

    /**
     * GalerieInitTask also runs in initCoreTasks, so in the main process with ConfigUtils enabled
     * it runs twice.
     */
    private static void initOptionalTask() {
        if (ConfigUtils.isEnabled()) {
            new GalerieInitTask().onAppCreate(PddActivityThread.getApplication());
        }
    }

    /**
     * The delayed runnable is initDeferredTasks, which covers both Titan init and the versioned
     * task, run on the Tool pool after 1000 ms.
     */
    private static void scheduleTitanInit() {
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "TaskInitHelper#initTitan",
                TaskInitHelper::initDeferredTasks, 1000L);
    }

    /**
     * Only the main process gets the Nova adapter task.
     */
    private static void initVersionedTask() {
        if (isMainProcess) {
            new NovaAdapterInitTask().onAppCreate(PddActivityThread.getApplication());
        }
    }

    /**
     * Runs two reflective steps, each with its own catch so a failure in the first does not stop
     * the second. The first makes a PackageParser$Package constructor accessible; the second sets
     * mHiddenApiWarningShown to true on the current ActivityThread. Failures only print a stack
     * trace.
     */
    private static void hideHiddenApiWarning() {
        try {
            Class<?> clazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> constructor = clazz.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class mainThead = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = mainThead.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            // invoke(null) works because currentActivityThread is static.
            Object owner = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = mainThead.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(owner, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * One catch covers both steps, so if TitanInitTask throws, the versioned task does not run.
     */
    private static void initDeferredTasks() {
        try {
            new TitanInitTask().onAppCreate(PddActivityThread.getApplication());
            initVersionedTask();
        } catch (Exception e) {
            Logger.e("TaskInitHelper", Log.getStackTraceString(e));
        }
    }
}
