/*
 * Drives process startup. onBaseContextAttached publishes the application, context and process
 * details to static holders, runs early task setup and preloads, and records cold-start timing
 * points. onCreate then runs startup tasks, configures the startup-stage component and registers
 * activity lifecycle callbacks, unless safe mode takes over in the main process. AppStartMonitor
 * receives named points that bracket each phase. onCreate reads the application back from
 * PddActivityThread, so it depends on onBaseContextAttached having stored it first. Layout and
 * home-data preloads run only in the main process for a logged-in user, gated by AbUtils switches.
 */
package com.valdanor.station.appinit;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.melvetor.android.common.build.ProcessInfo;
import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.valdanor.pinduoduo.util.ActivityTracker;
import com.melvetor.android.common.useragent.DeviceInfoUtils;
import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.safemode.SafeModeManager;
import com.valdanor.pinduoduo.logging.Logger2;
import com.valdanor.pinduoduo.startup.StartupStageComponentConfig;
import com.valdanor.station.appinit.preload.AppPreloader;
import com.valdanor.station.appinit.preload.LayoutPreloader;
import com.valdanor.station.appinit.preload.SingleLayoutPreloader;
import com.valdanor.station.appinit.startup.TaskInitHelper;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.preload.HomePreloadManager;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.station.startup.StationStartupHelper;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.util.StartupUtils;

import xmg.mobilebase.kenit.entry.DefaultApplicationLike;

public class StationApplicationLike extends DefaultApplicationLike {

    private static final String TAG = "StationApplication";

    public StationApplicationLike(Application application,
                                  int tinkerFlags,
                                  boolean tinkerLoadVerifyFlag,
                                  long applicationStartElapsedTime,
                                  long applicationStartMillisTime,
                                  Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }


    /**
     * Only the main process enables the monitor and records the start baseline plus the attach
     * point. baseContextTime was sampled before super.onBaseContextAttached, so the point marks
     * entry into attach rather than its end.
     */
    private void initColdStartStat(Context base, long baseContextTime) {

        if (StartupUtils.isMainProcess(base)) {
            AppStartMonitor.getInstance().setEnabled(base, true);
            AppStartMonitor.getInstance().recordAppStart(getApplicationStartElapsedTime());
            AppStartMonitor.getInstance().recordPointAt("attach_base_station", baseContextTime);
        }
    }

    /**
     * Installs a Logger2 delegate that forwards debug and info messages to PLog. It then builds
     * the startup-stage config from StationStartupHelper's timeouts, with home-render observation
     * on, and starts StartupIdleHelper with it. The whole setup is timed between two monitor
     * points.
     */
    private void initStartupComponent(Application application) {
        AppStartMonitor.getInstance().recordPointNow("startup_component_start");
        Logger2.setDelegate(new Logger2.LogDelegate() {
            @Override
            public void debug(String tag, String msg) {
                PLog.d(tag, msg);
            }

            @Override
            public void info(String tag, String msg) {
                PLog.i(tag, msg);
            }
        });
        StationStartupHelper.init();
        StartupStageComponentConfig config = StartupStageComponentConfig.Builder.newBuilder()
                .application(this.getApplication())
                .mainProcess(StartupUtils.isMainProcess(application))
                .completeTimeoutMillis(StationStartupHelper.getCompleteTimeoutMillis())
                .idleTimeoutMillis(StationStartupHelper.getIdleTimeoutMillis())
                .userIdleTimeoutMillis(StationStartupHelper.getUserIdleTimeoutMillis())
                .observeHomeRender(true).build();

        StartupIdleHelper.start(config);
        AppStartMonitor.getInstance().recordPointNow("startup_component_end");
    }


    private void onCreateImpl(Application application) {
        // User-idle callbacks are registered before StartupIdleHelper.start runs inside
        // initStartupComponent.
        TaskInitHelper.registerUserIdleCallbacks();
        initStartupComponent(application);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        // When the patch proxy intercepts, the method returns before anything else, including
        // super.onBaseContextAttached and all timing.
        if (EfixPatchProxy.check(base, this, 2).intercepted) {
            return;
        }
        long baseContextTime = SystemClock.elapsedRealtime();
        super.onBaseContextAttached(base);
        // These static holders are filled before task setup and preloads. onCreate later passes
        // PddActivityThread.getApplication() rather than getApplication().
        NewBaseApplication.context = base;
        PddActivityThread.setApplication(getApplication());
        ProcessInfo.currentProcessName = ProcessUtils.getProcessName(base);
        ProcessInfo.appCreateTime = getApplicationStartMillisTime();
        ProcessInfo.launchTime = getApplicationStartElapsedTime();
        TaskInitHelper.setApplicationLike(this);
        TaskInitHelper.initTasks();
        AppPreloader.preloadStartup(StartupUtils.isMainProcess(getApplication()));
        initColdStartStat(base, baseContextTime);
        // Picks the preloader. With a cold-start count of 1 and session type 1, the single-layout
        // preloader runs. Any other positive count (for example 2), or a count of 1 with another
        // type, inflates through LayoutPreloader. A count of 0 or less skips both.
        if (StartupUtils.isMainProcess(getApplication())
                && LogoutHelper.isLoggedIn()
                && AbUtils.getLayoutColdStartCount() > 0) {
            if (AbUtils.getLayoutColdStartCount() == 1
                    && AppSession.getInstance().getInfo().getType() == 1) {
                SingleLayoutPreloader.preloadLayouts(getApplication());
            } else {
                LayoutPreloader.preInflateLayouts(getApplication());
            }
        }
        // Home data is fetched early under the same main-process and login conditions, but keyed
        // on the icon cold-start switch instead of the layout count.
        if (StartupUtils.isMainProcess(getApplication())
                && LogoutHelper.isLoggedIn()
                && AbUtils.isIconColdStart()) {
            HomePreloadManager.getInstance().preloadHomeData();
        }
        AppStartMonitor.getInstance().recordPointNow("attach_base_station_end");

        // Runs after the end point is recorded, so its cost falls outside the measured attach
        // span.
        DeviceInfoUtils.registerSerialProviders();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // After repeated crashes while starting, safe mode opens instead and the start stops here.
        if (StartupUtils.isMainProcess(getApplication())
                && SafeModeManager.getInstance().onAppStart(getApplication())) {
            return;
        }
        // Non-main processes never consult SafeModeManager and always reach this point.
        AppStartMonitor.getInstance().recordPointNow("app_create_start");
        AppPreloader.preloadIconDrawable(PddActivityThread.getApplication());
        TaskInitHelper.runStartupTasks();
        AppPreloader.preloadOnCreate(StartupUtils.isMainProcess(PddActivityThread.getApplication()));
        onCreateImpl(PddActivityThread.getApplication());
        getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleManager.getInstance());
        getApplication().registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        AppStartMonitor.getInstance().recordPointNow("app_create_end");
    }
}
