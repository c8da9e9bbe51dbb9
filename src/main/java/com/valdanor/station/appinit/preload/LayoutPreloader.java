/*
 * Pre-inflates home screen views on IO tasks and hands them to HomeCacheManager under string keys,
 * choosing layouts by the user's site type and the layout cold-start count. preInflateLayouts
 * queues the main fragment inflation and, when the count is 2, a second task for the activity
 * layout. Each task runs at raised thread priority, reports exceptions as handled and restores the
 * default priority. Each inflation step records a cold-start timing point when it ends, even when
 * the site type is neither 1 nor 2 and nothing is cached.
 */
package com.valdanor.station.appinit.preload;

import android.app.Application;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.android.efix.EfixPatchProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.home.HomeLayoutBuilder;
import com.valdanor.station.uikit.util.AbUtils;

/**
 * Layout inflate的预加载
 */
public class LayoutPreloader {
    public static void preInflateLayouts(final Application application) {
        if (EfixPatchProxy.invoke1WithNull(application, 24).handled) {
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.Home, "ApplicationPreload#preInflateMainFragmentLayout", new Runnable() {
            @Override
            public void run() {
                if (EfixPatchProxy.invoke0WithThis(this, 17).handled) {
                    return;
                }
                try {
                    // Boosted priority for the inflation work; the finally block resets it so the
                    // pooled thread is not left boosted.
                    android.os.Process.setThreadPriority(-10);
                    inflateMainFragmentLayout(application);
                } catch (Exception e) {
                    Logger.i("LayoutPreloadUtils", Log.getStackTraceString(e));
                    CrashPlugin.getInstance().reportHandled(e);
                } finally {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                }
            }
        });

        // A count of 2 adds a separate activity-layout task. It runs independently of the fragment
        // task, so the two may finish in either order.
        if (AbUtils.getLayoutColdStartCount() == 2) {
            ThreadPool.getInstance().ioTask(ThreadBiz.Home, "ApplicationPreload#preInflateActivityLayout", new Runnable() {
                @Override
                public void run() {
                    if (EfixPatchProxy.invoke0WithThis(this, 19).handled) {
                        return;
                    }
                    try {
                        android.os.Process.setThreadPriority(-10);
                        inflateActivityLayout(application);
                    } catch (Exception e) {
                        Logger.i("LayoutPreloadUtils", Log.getStackTraceString(e));
                        CrashPlugin.getInstance().reportHandled(e);
                    } finally {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                    }
                }
            });
        }
    }

    private static void inflateActivityLayout(Application application) {
        if (EfixPatchProxy.invoke1WithNull(application, 27).handled) {
            return;
        }
        // 1: 城市站点, 2: 乡村站点
        if (AppSession.getInstance().getUser().getSiteType() == 1) {
            // Inflated with no parent, so the root element's XML layout params are not applied.
            // The key is "activity_main" for site type 1 and "rural_activity_main" for type 2.
            HomeCacheManager.cacheView("activity_main", LayoutInflater.from(application)
                    .inflate(R.layout.activity_main, null));
        } else if (AppSession.getInstance().getUser().getSiteType() == 2) {
            HomeCacheManager.cacheView("rural_activity_main",
                    LayoutInflater.from(application)
                            .inflate(R.layout.rural_activity_main, null));
        }

        // Recorded for any site type, even when nothing was inflated or cached.
        AppStartMonitor.getInstance().recordPointNow("home_activity_layout_preload_end");
    }

    private static void inflateMainFragmentLayout(Application application) {
        if (EfixPatchProxy.invoke1WithNull(application, 29).handled) {
            return;
        }
        // The FrameLayout serves only as the parent that supplies layout params. With attachToRoot
        // false, inflate returns the inflated root itself, not the frame.
        FrameLayout layout = new FrameLayout(application);
        if (AppSession.getInstance().getUser().getSiteType() == 1) {
            // Urban sites with count 2 use the view built by HomeLayoutBuilder and cache it as
            // "fragment_home_ab" only when it is non-null. Any other count inflates
            // fragment_home_v1 under "fragment_home".
            if (AbUtils.getLayoutColdStartCount() == 2) {
                View homeView = HomeLayoutBuilder.buildAbLayout(application);
                if (homeView != null) {
                    HomeCacheManager.cacheView("fragment_home_ab", homeView);
                }
            } else {
                HomeCacheManager.cacheView("fragment_home", LayoutInflater.from(application)
                        .inflate(R.layout.fragment_home_v1, layout, false));
            }
        } else if (AppSession.getInstance().getUser().getSiteType() == 2) {
            HomeCacheManager.cacheView("rural_fragment_home",
                    LayoutInflater.from(application)
                            .inflate(R.layout.rural_fragment_home, layout, false));
        }

        // Recorded even when the built AB view was null or the site type matched neither branch.
        AppStartMonitor.getInstance().recordPointNow("home_fragment_layout_preload_end");
    }
}
