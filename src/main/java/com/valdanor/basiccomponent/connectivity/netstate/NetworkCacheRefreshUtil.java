/*
 * Runs a self-rescheduling refresh of network info on the Network worker handler, spaced by the
 * delay NetworkMonitor's getTimeout returns. onNetworkStart and onNetworkChanged record the
 * connected flag and restart the countdown. Each run re-checks the foreground state. In the
 * background it only re-arms itself; otherwise it requests an at_intervals refresh, re-reads the
 * connected flag and re-arms.
 */
package com.valdanor.basiccomponent.connectivity.netstate;

import android.app.Application;
import android.app.PddActivityThread;

import com.melvetor.android.common.network.NetworkMonitor;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class NetworkCacheRefreshUtil {
    /**
     * Last connected value passed in or read during a run; starts true.
     */
    private static boolean networkConnected = true;
    /**
     * Built once so removeCallbacks in scheduleRefresh can find the pending post by identity.
     */
    private static Runnable refreshTask;
    /**
     * Read when the class is initialized and read again at the start of each refresh run.
     */
    private static boolean appForeground = ForegroundChecker.isAppInForeground(PddActivityThread.getApplication());

    public static void onNetworkStart(boolean connected) {
        Logger.i("NetworkUtils.NetworkCacheRefreshUtil", "onNetworkStart " + connected);
        networkConnected = connected;
        scheduleRefresh();
    }

    public static void onNetworkChanged(boolean connected) {
        Logger.i("NetworkUtils.NetworkCacheRefreshUtil", "onNetworkChanged " + connected);
        networkConnected = connected;
        scheduleRefresh();
    }

    private static Runnable getRefreshTask() {
        if (refreshTask == null) {
            refreshTask = new NoLogRunnable() {
                @Override
                public void run() {
                    // When this is false the refresh is skipped and only the next check is
                    // scheduled, so refreshing resumes once the app is in the foreground again.
                    appForeground = ForegroundChecker.isAppInForeground(PddActivityThread.getApplication());
                    if (!appForeground) {
                        Logger.i("NetworkUtils.NetworkCacheRefreshUtil", "don't refreshNetworkCache when app background");
                        scheduleRefresh();
                        return;
                    }
                    Application appContext = PddActivityThread.getApplication();

                    // The source tag marks this as the periodic refresh; no subtype is passed.
                    NetworkUtils.notifyNetworkChanged("at_intervals", null);

                    networkConnected = NetworkUtils.isConnected(appContext);
                    scheduleRefresh();
                }
            };
        }
        return refreshTask;
    }

    private static void scheduleRefresh() {
        PddHandler handler = ThreadPool.getInstance().getWorkerHandler(ThreadBiz.Network);
        // Removing first keeps at most one pending run, so a network change during a wait pushes
        // the next run a full timeout away.
        handler.removeCallbacks(getRefreshTask());
        handler.postDelayed("NetworkCacheRefreshUtil#pendingRefreshNetworkCache", getRefreshTask(), NetworkMonitor.getInstance().getTimeout());
    }

}
