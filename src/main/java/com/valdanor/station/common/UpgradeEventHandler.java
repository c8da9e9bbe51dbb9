/*
 * Receives app upgrade events, logs them, keeps the newest version code in the AppNewVersion
 * store, and forwards each event on the UI thread to one weakly held listener. onUpgradeEvent logs
 * and writes the store on the caller's thread and then posts the dispatch; if no listener was set
 * or it has been collected, the event is dropped.
 */
package com.valdanor.station.common;

import com.valdanor.app_upgrade.AppUpgradeListener;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;

public class UpgradeEventHandler {
    public static String upgradeTag = "";
    public static boolean isChecking = false;
    public static boolean isDownloading = false;
    private WeakReference<AppUpgradeListener> listenerRef;

    public static UpgradeEventHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void logUpgradeEvent(int code, AppUpgradeInfo info) {
        if (info != null) {
            Logger.i("UpgradeEventHandler", "onAppUpgradeEvent event:%d, version:%s, showType:%s, silence:%s, isManual:%s", code, info.version, info.showType, info.silence, info.isManualUpgrade());

            // Event code 1 with info stores its versionCode, code 1 without info removes the
            // stored value, and other codes only log.
            if (code == 1) {
                StoreManager.getInstance().getStore("AppNewVersion", false)
                        .putInt("app_new_version_code", info.versionCode);
            }
        } else {
            if (code == 1) {
                StoreManager.getInstance().getStore("AppNewVersion", false)
                        .remove("app_new_version_code");
            }
            Logger.i("UpgradeEventHandler", "onAppUpgradeEvent event:%d, info is null", code);
        }
    }

    private void dispatchUpgradeEvent(int code, AppUpgradeInfo info) {
        // The field is read once into a local so the null check and get use the same reference.
        WeakReference<AppUpgradeListener> ref = listenerRef;
        AppUpgradeListener listener = ref != null ? ref.get() : null;
        if (listener != null) {
            listener.onAppUpgradeEvent(code, info, null);
        }
    }

    public void setUpgradeListener(AppUpgradeListener listener) {
        // A null listener is ignored and cannot clear an earlier one; a new listener replaces the
        // previous reference.
        if (listener != null) {
            listenerRef = new WeakReference<>(listener);
        }
    }

    public void onUpgradeEvent(int code, AppUpgradeInfo info) {
        logUpgradeEvent(code, info);
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "appUpgradeEvent", () -> dispatchUpgradeEvent(code, info));
    }

    /**
     * The holder class creates the single instance on the first getInstance call, with class
     * initialization making that thread-safe.
     */
    private static class InstanceHolder {
        private static final UpgradeEventHandler INSTANCE = new UpgradeEventHandler();
    }
}
