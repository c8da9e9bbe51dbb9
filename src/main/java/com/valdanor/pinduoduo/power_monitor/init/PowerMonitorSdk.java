/*
 * Starts power monitoring once per process. The entry point checks its arguments, claims a shared
 * static flag, and queues the real setup as a thread-pool task so the caller does not wait. The
 * task applies the config and sets up the IPC receiver in every process. Only in the process whose
 * name equals the SDK channel does it also register the thermal listener and, when enabled, start
 * the level core. Early rejections reach InitCallback on the caller's thread; the task's outcome
 * reaches it from inside the task.
 */
package com.valdanor.pinduoduo.power_monitor.init;

import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.power.base.PowerSdk;
import com.valdanor.pinduoduo.power.base.config.PowerSdkConfig;
import com.valdanor.pinduoduo.power_monitor.event.ThermalStatusManager;
import com.valdanor.pinduoduo.power_monitor.level.PowerLevelCore;
import com.valdanor.pinduoduo.process_stats.PowerIpcManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.atomic.AtomicBoolean;

public class PowerMonitorSdk {
    /**
     * Process-wide guard: true from the moment a call is accepted until a failed task clears it.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * 初始化接口
     */
    public static void init(final PowerSdkConfig config, final InitCallback callback) {
        // With no callback there is no way to report, so the call does nothing and leaves the flag
        // untouched.
        if (callback == null) {
            return;
        }
        if (config == null) {
            callback.onInitResult(false, "api null");
            return;
        }
        if (initialized.get()) {
            callback.onInitResult(false, "has init");
            return;
        }
        // The flag is set before the task is queued, so a second call while the task is pending
        // gets "has init". It is cleared again if the task throws.
        initialized.set(true); // 避免重复初始化
        ThreadPool.getInstance().computeTask(ThreadBiz.Papm, "PowerMonitorSdk#init", new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.i("PowerMonitorSdk", "config params == " + config);
                    PowerSdk.getInstance().setConfig(config);
                    // The work process name is read from PowerSdk only after setConfig has run.
                    String workProcess = PowerSdk.getInstance().getChannel();
                    String curProcess = ProcessInfo.currentProcessName;
                    Logger.i("PowerMonitorSdk", "workProcess == " + workProcess + ", curProcess == " + curProcess);
                    PowerIpcManager ipcManager = PowerIpcManager.getInstance();
                    // Runs in every process, before the work-process check, so non-work processes
                    // still get the IPC receiver.
                    ipcManager.initIPCProxyReceiver();
                    if (TextUtils.equals(workProcess, curProcess)) { // 当前工作进程
                        // 注册系统热状态监听
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ThermalStatusManager thermalManager = ThermalStatusManager.getInstance();
                            thermalManager.registerThermalListener();
                        }
                        if (PowerSdk.getInstance().isContributionReportEnabled()) {
                            PowerLevelCore.getInstance().start();
                        }
                    }
                    callback.onInitResult(true, "init success");
                } catch (Exception e) {
                    // Failures are logged, the flag is cleared so a later call can retry, and the callback gets a failure result.
                    Logger.i("PowerMonitorSdk", e);
                    initialized.set(false);
                    callback.onInitResult(false, "init failed");
                }
            }
        });
    }
}
