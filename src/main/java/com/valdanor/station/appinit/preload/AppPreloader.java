/*
 * Queues startup warm-up work on the shared ThreadPool, gated by privacy consent, login state and
 * a main-process check. preloadStartup and preloadOnCreate each build a one-task list and submit
 * it under the Startup business tag. preloadIconDrawable may first start layout pre-inflation,
 * then caches home icons for the user's site type on an IO task at raised priority, and starts
 * home data preloading unless the icon cold-start experiment is on. createClassPreloadTask
 * supplies the runnable that preloadOnCreate submits.
 */
package com.valdanor.station.appinit.preload;

import android.app.Application;
import android.util.Log;

import com.android.efix.EfixPatchProxy;
import com.melvetor.android.common.stat.EventTracker;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.migration.UuidMigrationTask;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.startup2.ColdStartConfigHolder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.biztools.HomeStorage;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.preload.HomePreloadManager;
import com.valdanor.station.startup.StationStartupHelper;
import com.valdanor.station.startup.StationWarmup;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.util.StartupUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Application可预加载内容
 */
public class AppPreloader {

    /**
     * Nothing is scheduled until the user has agreed to the privacy terms.
     */
    public static void preloadStartup(boolean hasAgreePrivacy) {
        if (!hasAgreePrivacy) {
            return;
        }
        List<Runnable> tasks = new ArrayList<>();
        // The single task touches the cold-start config and home storage, runs the station warm-up
        // and startup preload, then logs; all of it runs on a pool thread rather than the
        // caller's.
        tasks.add(new Runnable() {
            @Override
            public void run() {
                ColdStartConfigHolder.getConfig().putLong("", 0L);

                StationWarmup.warmUp();
                StationStartupHelper.preload();

                HomeStorage.store.putLong("", 0L);
                PLog.i("ApplicationPreload", "preloadStartup");
            }
        });

        // Each task in the list is submitted separately under the same task name; with one task in
        // the list, there is one submission.
        Iterator<Runnable> iterator = NullSafeOps.iterator(tasks);
        while (iterator.hasNext()) {
            Runnable task = iterator.next();
            ThreadPool.getInstance().computeTask(ThreadBiz.Startup, "ApplicationPreload#preload1", task);
        }
    }

    /**
     * Requires both privacy consent and a logged-in user; if either check fails, no class
     * preloading is scheduled.
     */
    public static void preloadOnCreate(boolean hasAgreePrivacy) {
        if (!hasAgreePrivacy) {
            return;
        }
        if (!LogoutHelper.isLoggedIn()) {
            return;
        }

        List<Runnable> tasks = new ArrayList<>();
        tasks.add(createClassPreloadTask());

        Iterator<Runnable> iterator = NullSafeOps.iterator(tasks);
        while (iterator.hasNext()) {
            Runnable task = iterator.next();
            ThreadPool.getInstance().computeTask(ThreadBiz.Startup, "ApplicationPreload#preloadOnCreate", task);
        }
    }

    public static void preloadIconDrawable(final Application application) {
        // Continues only when the proxy call is not marked handled, the process is the main one
        // and a user is logged in.
        if (EfixPatchProxy.invoke1WithNull(application, 28).handled) {
            return;
        }
        if (!StartupUtils.isMainProcess(application)) {
            return;
        }
        if (!LogoutHelper.isLoggedIn()) {
            return;
        }
        // Layout pre-inflation starts only when the layout cold-start count is 0; it queues its
        // own IO tasks and returns without waiting for them.
        if (AbUtils.getLayoutColdStartCount() == 0) {
            LayoutPreloader.preInflateLayouts(application);
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.Home, "ApplicationPreload#preloadIconDrawable", new Runnable() {
            @Override
            public void run() {
                if (EfixPatchProxy.invoke0WithThis(this, 22).handled) {
                    return;
                }
                try {
                    // A lower nice value means a higher priority, so -10 boosts this pool thread
                    // while it decodes icons. The finally block restores the default so the thread
                    // is not left boosted for later tasks.
                    android.os.Process.setThreadPriority(-10);
                    // 1: 城市站点, 2: 乡村站点
                    if (AppSession.getInstance().getUser().getSiteType() == 1) {
                        for (String url : HomePreloadManager.homeIconUrls.keySet()) {
                            if (url == null) {
                                continue;
                            }
                            // Null keys are skipped above; a url whose mapped type is missing or
                            // null is cached with type -1.
                            Integer type = NullSafeOps.get(HomePreloadManager.homeIconUrls, url);
                            HomeCacheManager.cacheIcon(application.getApplicationContext().getResources(),
                                    type != null ? type : -1, url);
                        }
                    } else if (AppSession.getInstance().getUser().getSiteType() == 2) {
                        for (String url : HomePreloadManager.ruralIconUrls.keySet()) {
                            if (url == null) {
                                continue;
                            }
                            Integer type = NullSafeOps.get(HomePreloadManager.ruralIconUrls, url);
                            HomeCacheManager.cacheIcon(application.getApplicationContext().getResources(),
                                    type != null ? type : -1, url);
                        }
                    }
                    // Recorded for any site type, including types other than 1 and 2 for which no
                    // icon is cached; it is skipped only when an exception is thrown above.
                    AppStartMonitor.getInstance().recordPointNow("home_drawable_icon_preload_end");
                } catch (Exception e) {
                    // Failures are logged and reported as handled instead of propagating out of
                    // the pool task.
                    Logger.i("ApplicationPreload", Log.getStackTraceString(e));
                    CrashPlugin.getInstance().reportHandled(e);
                } finally {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                }
            }
        });

        // 非图标冷启实验时提前准备首页数据
        if (!AbUtils.isIconColdStart()) {
            // Called right after the icon task is submitted; nothing here waits for icon caching
            // to finish first.
            HomePreloadManager.getInstance().preloadHomeData();
        }

    }

    /**
     * The returned task loads MainActivity's class by name, then gets the two singletons. If the
     * class is missing, the exception is only logged and the two getInstance calls after it are
     * skipped.
     */
    public static Runnable createClassPreloadTask() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // preload some activity class
                    Class.forName("com.valdanor.station.MainActivity");
                    UuidMigrationTask.getInstance();
                    EventTracker.getInstance();
                    Logger.i("ApplicationPreload", "preloadClassAndInstance done");
                } catch (ClassNotFoundException e) {
                    Logger.i("ApplicationPreload", Log.getStackTraceString(e));
                }
            }
        };
    }
}
