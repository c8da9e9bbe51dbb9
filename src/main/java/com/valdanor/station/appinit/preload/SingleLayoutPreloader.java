/*
 * Inflates the single-layout home fragment and the activity_main layout in one IO task and stores
 * both in HomeCacheManager. The fragment step runs first; if it throws, the activity step is
 * skipped, the error is logged and reported as handled, and the finally block resets the thread
 * priority.
 */
package com.valdanor.station.appinit.preload;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import com.android.efix.EfixPatchProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.home.HomeLayoutBuilder;

/**
 * Layout inflate的预加载
 */
public class SingleLayoutPreloader {
    public static void preloadLayouts(final Application application) {
        if (EfixPatchProxy.invoke1WithNull(application, 72).handled) {
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.Startup, "SingleLayoutPreloadUtils#layoutPreload", new Runnable() {
            @Override
            public void run() {
                if (EfixPatchProxy.invoke0WithThis(this, 31).handled) {
                    return;
                }
                try {
                    android.os.Process.setThreadPriority(-10);
                    // Order matters only on failure: an exception from the fragment step skips the
                    // activity layout entirely.
                    inflateHomeFragment(application);
                    inflateSingleActivityLayout(application);
                } catch (Exception e) {
                    Logger.e("SingleLayoutPreloadUtils", "SingleLayoutPreloadUtils:...." + NullSafeOps.safeExceptionMessage(e));
                    CrashPlugin.getInstance().reportHandled(e);
                } finally {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                }
            }
        });
    }

    private static void inflateHomeFragment(final Application application) {
        if (EfixPatchProxy.invoke1WithNull(application, 73).handled) {
            return;
        }
        View homeView = HomeLayoutBuilder.buildSingleLayout(application);
        // A null built view returns without caching or recording the fragment timing point; the
        // activity layout is still inflated afterwards.
        if (homeView == null) {
            return;
        }
        HomeCacheManager.cacheView("fragment_home_single", homeView);
        AppStartMonitor.getInstance().recordPointNow("home_fragment_layout_preload_end");
    }

    private static void inflateSingleActivityLayout(final Application application) {
        if (EfixPatchProxy.invoke1WithNull(application, 75).handled) {
            return;
        }
        // Inflated with no parent under the "activity_main" key, the same key LayoutPreloader uses
        // for urban sites, and with no site-type check here.
        HomeCacheManager.cacheView("activity_main", LayoutInflater.from(application).inflate(R.layout.activity_main, null));
        AppStartMonitor.getInstance().recordPointNow("home_activity_layout_preload_end");
    }
}
