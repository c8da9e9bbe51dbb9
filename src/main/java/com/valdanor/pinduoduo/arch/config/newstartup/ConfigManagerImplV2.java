/*
 * Implements ConfigManager on top of ConfigInitializerV2 and ConfigInMemoryProvider, and gates
 * calls on two pieces of shared state. configReadyLatch, with readyToRead, decides when reads may
 * proceed: get, getCurCv and getCurCVV block in waitInit until onReadyToRead counts the latch
 * down. initCode decides when updates may proceed: clear, explicitUpdate and onConfigVersion do
 * nothing until it is ReadyToUpdate. If the per-version done flag is already set, init marks both
 * states at once. Otherwise it loads the asset backup on a thread-pool thread and marks them when
 * that load finishes or fails.
 */
package com.valdanor.pinduoduo.arch.config.newstartup;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.ConfigManager;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.report.ReportGetValue;
import com.valdanor.pinduoduo.arch.config.logic.MTrigger;
import com.valdanor.pinduoduo.arch.config.provider.ConfigInMemoryProvider;
import com.valdanor.pinduoduo.arch.config.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.util.CoreCostMonitor;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigManagerImplV2 extends ConfigManager {
    private static final String TAG = "Apollo.ConfigManagerImplV2";

    /**
     * Counted down once by onReadyToRead; readers wait on it in waitInit.
     */
    private CountDownLatch configReadyLatch = new CountDownLatch(1);

    /**
     * Set by onReadyToRead and by waitInit so later reads skip the latch.
     */
    private volatile AtomicBoolean readyToRead = new AtomicBoolean(false);
    // 用于判断当前阶段
    private volatile ConfigInitializerV2.InitCode initCode = ConfigInitializerV2.InitCode.Start;
    // 获取环境工具类
    private final AppTools appTools = Foundation.getInstance().getAppTools();
    // 获取备份cvv
    private String backupCvv = null;

    @Override
    protected void init() {
        long now = SystemClock.elapsedRealtime();
        if (hasInitBackup()) {
            // Integer.MIN_VALUE is the sentinel telling onReadyToRead not to restore a priority,
            // since this path never changed one.
            onReadyToRead(Integer.MIN_VALUE);
            onReadyToUpdate();
            Util.printStartupCost("manager_init_success_code_" + initCode, now);
        } else {
            ThreadPool.getInstance().execute(ThreadBiz.BS, "ConfigManagerInit", new Runnable() {
                @Override
                public void run() {
                    long now = SystemClock.elapsedRealtime();
                    // The worker's own priority is saved before the load runs at
                    // THREAD_PRIORITY_FOREGROUND; onReadyToRead, called in finally on this same
                    // thread, restores it.
                    int priority = Process.getThreadPriority(Process.myTid());
                    try {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                        ConfigInitializerV2 initializer = new ConfigInitializerV2();
                        initializer.init(new ConfigInitializerV2.OnInitListener() {
                            @Override
                            public void onInit(ConfigInitializerV2.InitCode code) {
                                // Written from whatever thread runs the provider callback;
                                // initCode is volatile so the gated methods on other threads see
                                // the change.
                                initCode = code;
                                if (code == ConfigInitializerV2.InitCode.ReadyToUpdate) {
                                    onReadyToUpdate();
                                }
                                Util.printStartupCost("manager_init_success_code_" + code, now);
                            }
                        });
                        // Only this path records backupCvv; when hasInitBackup was true it stays
                        // null and getBackupCvv returns null.
                        backupCvv = initializer.getBackupCvv();
                        CoreCostMonitor.initCost(SystemClock.elapsedRealtime() - now);
                        Util.printStartupCost("on_config_ready", now);
                    } catch (Throwable th) {
                        Logger.error(TAG, "ConfigManagerImpl init error: " + SafeCalls.getMessage(th));
                        // Even after a failed load the state moves to ReadyToUpdate, so clear,
                        // explicitUpdate and onConfigVersion stop skipping.
                        onReadyToUpdate();
                        MReporter.report(ErrorCode.InitError.code, "init error: " + SafeCalls.getMessage(th));
                    } finally {
                        // In finally, so the latch is released on success and failure alike;
                        // without it every get would wait the full ten seconds.
                        onReadyToRead(priority);
                    }
                }
            });
        }
    }

    private void onReadyToRead(int priority) {
        readyToRead.set(true);
        // 释放等待数据
        configReadyLatch.countDown();
        // 恢复线程原有优先级
        if (priority != Integer.MIN_VALUE) {
            Process.setThreadPriority(priority);
        }
        // 主进程或 Titan 进程检查 MMKV 配置完整性
        if (MUtils.isMainProcess() || MUtils.isTitanProcess()) {
            ConfigInMemoryProvider.get().checkMMKVConfigCompleteness();
        }
        Logger.info(TAG, "onReadyToRead");
    }

    /**
     * 准备更新，仅仅是个记录
     */
    private void onReadyToUpdate() {
        initCode = ConfigInitializerV2.InitCode.ReadyToUpdate;
        Logger.info(TAG, "onReadyToUpdate");
    }

    @Override
    public boolean hasInitBackup() {
        // The flag is keyed by version name; for example, version 6.2.0 gives
        // KEY_INITIALIZER_DONE_FOR_6.2.0. An upgraded app therefore has no flag and re-runs the
        // asset load, and any stored value other than "true" counts as not done.
        String key = "KEY_INITIALIZER_DONE_FOR_" + appTools.getVersionName();
        return Objects.equals(Boolean.TRUE.toString(),
                ConfigInitializer.getInstance().get(key, Boolean.FALSE.toString()));
    }

    @Override
    public Object getSaveFlagLock() {
        return ConfigInMemoryProvider.get().getSaveFlagLock();
    }

    /**
     * 完成备份初始化，仅仅记录
     */
    @Override
    public void finishInitBackup() {
        String key = "KEY_INITIALIZER_DONE_FOR_" + appTools.getVersionName();
        // Writes only when the flag is not yet "true", so repeated calls store nothing new.
        if (!hasInitBackup()) {
            ConfigInitializer.getInstance().put(key, Boolean.TRUE.toString());
        }
    }

    @Override
    public String get(String key, String defValue) {
        // If the wait was interrupted, the default is returned and the miss is reported with null
        // value fields.
        boolean init = waitInit();
        if (!init) {
            ReportGetValue.getReportGetConfigValue().reportGetConfig(key, null, defValue, null);
            return defValue;
        }
        return ConfigInMemoryProvider.get().get(key, defValue);
    }

    /**
     * The && short-circuits: if the in-memory clear returns false, LocalConfigFile is not cleared
     * and false is returned.
     */
    @Override
    public boolean clear() {
        // 没有完成初始化状础下 返回
        if (initCode != ConfigInitializerV2.InitCode.ReadyToUpdate) {
            Logger.info(TAG, "[clear] not inited, skip clear");
            return false;
        } else {
            // 清除内存与本地持久化的配置
            return ConfigInMemoryProvider.get().clear()
                    && LocalConfigFile.get().clear();
        }
    }

    @Override
    public void explicitUpdate(String key) {
        if (initCode != ConfigInitializerV2.InitCode.ReadyToUpdate) {
            Logger.debug(TAG, "[explicitUpdate] not inited, skip update");
        } else {
            MTrigger.get().checkUpdate(key);
        }
    }

    /**
     * 接收 gateway 下发的配置版本
     *
     * @param cv config version
     */
    @Override
    public void onConfigVersion(String cv, boolean isLimited) {
        // 数据未准备就绪不接收过来的数据
        if (initCode != ConfigInitializerV2.InitCode.ReadyToUpdate) {
            // Versions arriving before ReadyToUpdate are dropped rather than queued, and reported
            // with the remote cv under remoteCV.
            Logger.debug(TAG, "[onConfigVersion] Don't process this version %s due to Not finish init", cv);
            HashMap<String, String> extraMap = new HashMap<>();
            SafeCalls.put(extraMap, "remoteCV", cv);
            MReporter.report(ErrorCode.UpdateExceptionError.code,
                    "not ready to update",
                    extraMap);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        MTrigger.get().processIncomingCv(cv, "gateway");
        // now is taken before processIncomingCv, so the recorded gateway cost covers MTrigger's
        // handling of this version.
        CoreCostMonitor.get().gatewayCost(now);
    }

    @Override
    public String getCurCv() {
        // 等待初始化阶段
        if (!waitInit()) {
            return null;
        }
        // Both version getters read LocalConfigFile's stored version and turn an empty string into
        // null.
        String appV = LocalConfigFile.get().getLocalVersion().cv;
        return TextUtils.isEmpty(appV) ? null : appV;
    }

    @Override
    public String getCurCVV() {
        // 等待初始化阶段
        if (!waitInit()) {
            return null;
        }
        String version = LocalConfigFile.get().getLocalVersion().cvv;
        return TextUtils.isEmpty(version) ? null : version;
    }

    @Override
    public String getBackupCvv() {
        // 返回初始化时记录的备份 cvv
        if (TextUtils.isEmpty(backupCvv)) {
            Logger.info(TAG, "backup cvv is empty");
            return null;
        }
        return backupCvv;
    }

    @Override
    public boolean getIsUpdatingDuringProcess() {
        return ConfigInMemoryProvider.get().getIsUpdatingDuringProcess();
    }

    /**
     * If the latch is already open, the flag is cached and true returned. Otherwise it waits up to
     * ten seconds and returns true once await returns, whether the latch opened or the timeout
     * passed. Only interruption returns false.
     */
    private boolean waitInit() {
        if (!readyToRead.get()) {
            if (configReadyLatch.getCount() <= 0) {
                readyToRead.set(true);
                return true;
            }
            try {
                Logger.debug(TAG, "start to wait for init.");
                configReadyLatch.await(10L, TimeUnit.SECONDS);
                Logger.debug(TAG, "finish wait for init.");
                return true;
            } catch (InterruptedException e) {
                Logger.error(TAG, "initLatch exception", e);
                MReporter.report(ErrorCode.WaitForInitFailure.code,
                        "wait for ConfigManagerImpl#init fails. " + e.getMessage());
                return false;
            }
        } else {
            return true;
        }
    }
}
