/*
 * Sets up the Kenit patch library at app creation. When Kenit is enabled for the application, the
 * supported ABIs are registered first. The library is then installed with load and patch reporters
 * and given both start times. On PDA devices a shared static receiver listens for foreground
 * changes: coming to the foreground checks for a patch upgrade, and going to the background asks
 * the patch manager to kill all processes.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;
import android.app.PddActivityThread;

import com.melvetor.android.common.util.DeviceUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.volantis.VolantisManager;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.pinduoduo.volantis.patch2.PatchManager;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.tinker.TinkerLoadReporter;
import com.valdanor.station.appinit.tinker.TinkerPatchReporter;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.CollectionOptional;

import java.util.Collections;

import xmg.mobilebase.kenit.entry.ApplicationLike;
import xmg.mobilebase.kenit.lib.util.KenitUtils;

/**
 * 热修复初始化
 *
 */
public class TinkerInitTask implements AppCreateCallback {

    /**
     * Local start time supplied by the caller; it is passed to KenitHelper after install, next to
     * the application's own start time.
     */
    private final long startMillis;
    private final ApplicationLike applicationLike;

    public TinkerInitTask(ApplicationLike applicationLike, long startMillis) {
        this.applicationLike = applicationLike;
        this.startMillis = startMillis;
    }

    @Override
    public void onAppCreate(Application application) {
        if (KenitUtils.isKenitEnabled(applicationLike)) {
            // armeabi-v7a is registered whenever Kenit is enabled. arm64-v8a is added only in a
            // 64-bit process, so a 32-bit process registers just the 32-bit ABI.
            KenitHelper.registerAbi(applicationLike, "armeabi-v7a");// kenit-tinker注册ABI
            if (DeviceUtils.is64BitProcess()) {
                PLog.i("TinkerInitTask", "is64Process");
                KenitHelper.registerAbi(applicationLike, "arm64-v8a");// kenit-tinker注册ABI
            } else {
                PLog.i("TinkerInitTask", "is32Process");
            }
            PLog.i("TinkerInitTask", "PATCH_VERSION: %s, PATCH_TYPE: %s.", AppInfo.errorCode, AppInfo.networkType);
        }

        // Tinker初始化
        KenitHelper.builder(applicationLike)
                .setEnabled(true)
                .setLoadReporter(new TinkerLoadReporter()) // 加载异常的回调
                .setPatchReporter(new TinkerPatchReporter()) //合成异常的回调
                .install();
        // The callback is cleared and both start times are set only after install() has run.
        KenitHelper.setCallback(null);
        KenitHelper.setAppStartMillis(applicationLike.getApplicationStartMillisTime());
        KenitHelper.setLocalStartMillis(startMillis);


        // Only PDA builds listen for foreground changes.
        if (AppInfo.isPda()) {
            MessageCenter2.getInstance().registerReceivers(foregroundReceiver, Collections.singletonList("app_foreground_changed"));
        }
    }


    /**
     * A static receiver holds no reference to any task instance, so it keeps working after the
     * task object is gone.
     */
    private static MessageReceiver foregroundReceiver = new MessageReceiver() {
        @Override
        public void onReceive(JsonMessage jsonMessage) {
            switch (jsonMessage.name) {
                case "app_foreground_changed":
                    // A missing "state" key reads as false through optBoolean, which takes the
                    // background branch.
                    boolean isForeground = UnboxGuard.unboxBoolean(CollectionOptional.of(jsonMessage.data)
                            .map(json -> json.optBoolean("state"))
                            .map(b -> UnboxGuard.unboxBoolean(b))
                            .get());
                    if (isForeground) {
                        // 切到前台，检查补丁更新
                        VolantisManager.getInstance(PddActivityThread.currentApplication()).checkPatchUpgrade();
                    } else {
                        Logger.i("TinkerInitTask", "check kill self");
                        // 切到后台，检查 killself
                        com.valdanor.pinduoduo.volantis.patch2.PatchManager.getInstance().killAllProcesses();
                    }
                    break;
            }
        }
    };
}
