package com.valdanor.basiccomponent.iris;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valdanor.basiccomponent.iris.env.DnsResolver2;
import com.valdanor.basiccomponent.iris.env.DownloadEnvironment;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part of a download: what a phone gives (the manifest's network-state permission,
 * room on the disk, a wifi connection) and what the start's upgrade task (UpgradeInitTask, not in
 * the build yet) gives the download service: the environment with the app context and the
 * DownloadManager as its caller manager.
 */
public final class DownloadHost {

    private DownloadHost() {
    }

    public static void install(Application app) {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DownloadManager.setStrategy(new AppEnvironment(app));
        IrisDownloadService.getInstance().setCallerManagerClass(DownloadManager.class);
    }

    /** As UpgradeInitTask's: the app context, top priority allowed, no own DNS or client. */
    private static final class AppEnvironment implements DownloadEnvironment {
        private final Context context;

        AppEnvironment(Context context) {
            this.context = context;
        }

        @Override
        public IrisConfigManager.IrisConfig getConfig() {
            return null;
        }

        @Override
        public DnsResolver2 getDns() {
            return null;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public boolean isNetworkReady() {
            return true;
        }

        @Override
        public boolean isUrlAllowed(String url) {
            return false;
        }

        @Override
        public boolean isNetworkAllowed(String url) {
            return true;
        }

        @Override
        public boolean isTaskRunnable(String taskId) {
            return false;
        }

        @Override
        public boolean isDebugMode() {
            return false;
        }
    }
}
