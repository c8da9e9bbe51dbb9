/*
 * Runs work once the home page reaches user idle; for now that is only storage size collection.
 * checkStorageCollect requires the main process, an A/B switch, a monitor that has not reported
 * yet, and a logged-in user. It then runs startStorageCollect either on an IO thread or inline,
 * depending on a second switch.
 */
package com.valdanor.station.appinit.startup;

import android.app.PddActivityThread;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.netbar.base.storage.StorageAbUtil;
import com.valdanor.netbar.base.storage.StorageSizeMonitor;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.util.StartupUtils;
import com.valdanor.station.util.storage.ExternalStorage;

public class UserIdleTaskHelper {

    public static void onUserIdle() {
        PLog.i("StartupComponent.UserIdleTaskHelper", "首页User Idle,开始处理UserIdleTask");
        checkStorageCollect();
    }

    public static void checkStorageCollect() {
        // Each entry point first asks the patch proxy and returns without doing any work if the
        // proxy intercepts.
        if (EfixPatchProxy.proxyStatic(44).intercepted) {
            return;
        }
        if (!StartupUtils.isMainProcess(PddActivityThread.getApplication())) {
            return;
        }
        //存储容量监控
        if (AbTest.isTrue("ab_storage_open_30400", false) && !StorageSizeMonitor.hasReported && LogoutHelper.isLoggedIn()) {
            if (AbTest.isTrue("ab_fix_storage_collect_anr_53100", false)) {
                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "", new Runnable() {
                    @Override
                    public void run() {
                        if (EfixPatchProxy.proxy(this, 40).intercepted) {
                            return;
                        }
                        startStorageCollect();
                    }
                });
            } else {
                startStorageCollect();
            }
        }
    }

    public static void startStorageCollect() {
        if (EfixPatchProxy.proxyStatic(48).intercepted) {
            return;
        }
        try {
            // On PDA devices reporting is also pointed at the app's external root directory before
            // the monitor runs.
            if (AppInfo.isPda()) {
                StorageAbUtil.setEnabled(true);//pda上报默认开启
                StorageAbUtil.setExternalDir(ExternalStorage.getAppRootDir());
            }
            new StorageSizeMonitor(PddActivityThread.getApplication()).reportStorageStats();
        } catch (Exception e) {
            PLog.e("StartupComponent.UserIdleTaskHelper", e);
        }
    }
}
