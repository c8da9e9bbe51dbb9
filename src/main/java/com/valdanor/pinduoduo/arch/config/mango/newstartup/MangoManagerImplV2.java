/*
 * Implements MangoManager on top of MangoInitializerV2 and tracks two readiness stages. The config
 * becomes readable when configReadyLatch and readyToRead are signalled, and updatable when
 * initCode becomes ReadyToUpdate. If the preset is already marked applied for the current app
 * version name, init sets both stages at once. Otherwise the preset is loaded on a Runnable handed
 * to s.c().a, whose finally block marks readability whether loading succeeded or failed. get,
 * getCurCv and getCurCVV wait in waitInit until readable, while clear, explicitUpdate and
 * onConfigVersion refuse to act until updatable. Values come from ConfigInMemoryProvider and
 * LocalConfigFile.
 */
package com.valdanor.pinduoduo.arch.config.mango.newstartup;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.report.ReportGetValue;
import com.valdanor.pinduoduo.arch.config.mango.MReporter;
import com.valdanor.pinduoduo.arch.config.mango.MangoManager;
import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.logic.MTrigger;
import com.valdanor.pinduoduo.arch.config.mango.newstartup.MangoInitializerV2.InitCode;
import com.valdanor.pinduoduo.arch.config.mango.provider.ConfigInMemoryProvider;
import com.valdanor.pinduoduo.arch.config.mango.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.mango.util.CoreCostMonitor;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.s;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MangoManagerImplV2 extends MangoManager {
    private static final String TAG = "RemoteConfig.MangoManagerImpl";

    /**
     * Counted down once, by onReadyToRead; waitInit waits on it for up to 10 seconds.
     */
    private CountDownLatch configReadyLatch = new CountDownLatch(1);
    /**
     * Checked before the latch so callers after startup skip the wait entirely.
     */
    private volatile AtomicBoolean readyToRead = new AtomicBoolean(false);
    /**
     * Written from the loading thread and read from callers' threads. It stays Start until
     * onReadyToUpdate or the initializer's callback sets it.
     */
    private volatile InitCode initCode = InitCode.Start;

    private final AppTools appTools;

    /**
     * Set only after a successful initializer run. It stays null when the preset was already
     * applied or loading threw, so getPresetCvv then returns null.
     */
    private String presetCvv = null;

    public MangoManagerImplV2() {
        appTools = Foundation.instance().appTools();
    }

    @Override
    protected void init() {
        long start = SystemClock.elapsedRealtime();
        // When this is true the preset is not reloaded. Readability is signalled with
        // Integer.MIN_VALUE, which onReadyToRead treats as no priority to restore, and updating is
        // enabled at once.
        if (hasInitPreset()) {
            // Preset already initialized for this version
            onReadyToRead(Integer.MIN_VALUE);
            onReadyToUpdate();
            Util.printStartupCost("mango_manager_init_success_code_" + initCode, start);
        } else {
            s.c().a(ThreadBiz.BS, "ConfigManagerInit", new Runnable() {
                @Override
                public void run() {
                    long start = SystemClock.elapsedRealtime();

                    // The current priority is kept so the finally block can restore it through
                    // onReadyToRead after this thread is raised to foreground for the load.
                    int priority = Process.getThreadPriority(Process.myTid());
                    try {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                        MangoInitializerV2 mangoInitializerV2 = new MangoInitializerV2();
                        // This callback may run after init returns. The start it prints against is
                        // the value captured when this Runnable began, so the logged cost covers
                        // the whole load.
                        mangoInitializerV2.init(new MangoInitializerV2.OnMangoInitListener() {
                            @Override
                            public void onInit(InitCode code) {
                                initCode = code;
                                if (code == InitCode.ReadyToUpdate) {
                                    onReadyToUpdate();
                                }
                                Util.printStartupCost("mango_manager_init_success_code_" + code, start);
                            }
                        });
                        presetCvv = mangoInitializerV2.getPresetCvv();
                        CoreCostMonitor.initCost(SystemClock.elapsedRealtime() - start);
                        Util.printStartupCost("on_config_ready", start);
                    } catch (Throwable throwable) {
                        b_2.e(TAG, "MangoManagerImpl init error: " + SafeCalls.getStackTraceString(throwable));
                        onReadyToUpdate();
                        MReporter.report(ErrorCode.InitError.code, "init error: " + SafeCalls.getStackTraceString(throwable));
                    } finally {
                        // The finally block lets readers waiting in waitInit proceed even after a
                        // failure, and restores the saved thread priority.
                        onReadyToRead(priority);
                    }
                }
            });
        }
    }

    private void onReadyToRead(int priority) {
        readyToRead.set(true);
        configReadyLatch.countDown();
        if (priority != Integer.MIN_VALUE) {
            Process.setThreadPriority(priority);
        }
        // The completeness check runs only in the main or titan process, on whichever thread
        // signalled readiness.
        if (MUtils.isMainProcess() || MUtils.isTitanProcess())
            ConfigInMemoryProvider.get().checkMMKVConfigCompleteness();
        b_2.c(TAG, "onReadyToRead");
    }

    private void onReadyToUpdate() {
        initCode = InitCode.ReadyToUpdate;
        b_2.c(TAG, "onReadyToUpdate");
    }

    @Override
    public boolean hasInitPreset() {
        // The key embeds versionName, so a new version name gives a fresh key and the preset is
        // loaded again. A missing key defaults to the string false.
        final String Initializer_KEY = "KEY_INITIALIZER_DONE_FOR_" + appTools.versionName();
        return Objects.equals(Boolean.TRUE.toString(), Initializer.getMangoKv().get(Initializer_KEY, Boolean.FALSE.toString()));
    }

    @Override
    public Object getSaveFlagLock() {
        return ConfigInMemoryProvider.get().getSaveFlagLock();
    }

    @Override
    public void finishInitPreset() {
        final String Initializer_KEY = "KEY_INITIALIZER_DONE_FOR_" + appTools.versionName();
        // Writes only when the flag is not already true, which avoids a redundant store.
        if (!hasInitPreset()) {
            Initializer.getMangoKv().put(Initializer_KEY, Boolean.TRUE.toString());
        }
    }

    @Override
    public String get(String key, String defaultValue) {
        // When waiting fails, the request is still passed to ReportGetValue before the default is
        // returned.
        if (!waitInit()) {
            ReportGetValue.getReportGetConfigValue().reportGetConfig(key, null, defaultValue, null);
            return defaultValue;
        }
        return ConfigInMemoryProvider.get().get(key, defaultValue);
    }

    @Override
    public boolean clear() {
        // Clearing is allowed only after ReadyToUpdate. The && short-circuits, so LocalConfigFile
        // is left untouched if the in-memory clear returns false.
        if (initCode != InitCode.ReadyToUpdate) {
            b_2.c(TAG, "[clear] not inited, skip clear");
            return false;
        }
        return ConfigInMemoryProvider.get().clear()
                && LocalConfigFile.get().clear();
    }

    @Override
    public void explicitUpdate(String source) {
        if (initCode != InitCode.ReadyToUpdate) {
            b_2.b(TAG, "[explicitUpdate] not inited, skip update");
            return;
        }
        MTrigger.get().checkUpdate(source);
    }

    @Override
    public void onConfigVersion(String version, boolean backup) {
        // Versions arriving before ReadyToUpdate are dropped rather than queued, and reported with
        // the remote version in errParams.
        if (initCode != InitCode.ReadyToUpdate) {
            b_2.b(TAG, "[onConfigVersion] Don't process this version %s due to Not finish init", version);
            Map<String, String> errParams = new HashMap<>();
            SafeCalls.put(errParams, "remoteCV", version);
            MReporter.report(ErrorCode.UpdateExceptionError.code, "not ready to update", errParams);
            return;
        }
        long start = SystemClock.elapsedRealtime();
        MTrigger.get().processIncomingCv(version, "gateway");
        CoreCostMonitor.get().gatewayCost(start);
    }

    @Override
    public String getCurCv() {
        if (!waitInit()) {
            return null;
        }

        // An empty cv is turned into null, so callers check only for null; getCurCVV does the same
        // for cvv.
        String cv = LocalConfigFile.get().getLocalVersion().cv;
        return TextUtils.isEmpty(cv) ? null : cv;
    }

    @Override
    public String getCurCVV() {
        if (!waitInit()) {
            return null;
        }
        String cvv = LocalConfigFile.get().getLocalVersion().cvv;
        return TextUtils.isEmpty(cvv) ? null : cvv;
    }

    @Override
    public String getPresetCvv() {
        if (TextUtils.isEmpty(presetCvv)) {
            b_2.c(TAG, "preset cvv is empty");
            return null;
        }
        return presetCvv;
    }

    @Override
    public boolean getIsUpdatingDuringProcess() {
        return ConfigInMemoryProvider.get().getIsUpdatingDuringProcess();
    }

    /**
     * Returns true at once when readable. If the latch is already at zero, it also sets the flag
     * so later calls skip the latch. Otherwise it waits up to 10 seconds, and an interrupt returns
     * false after reporting WaitForInitFailure.
     */
    private boolean waitInit() {
        if (!readyToRead.get()) {
            if (configReadyLatch.getCount() <= 0) {
                readyToRead.set(true);
                return true;
            }
            try {
                b_2.b(TAG, "start to wait for init.");
                configReadyLatch.await(10, TimeUnit.SECONDS);
                b_2.b(TAG, "finish wait for init.");
                return true;
            } catch (InterruptedException e) {
                b_2.e(TAG, "initLatch exception", e);
                MReporter.report(ErrorCode.WaitForInitFailure.code, "wait for MangoManagerImpl#init fails. " + e.getMessage());
                return false;
            }
        }
        return true;
    }
}
