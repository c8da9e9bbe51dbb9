/*
 * Implements the config manager on top of an asset-based loader and holds back reads until initial
 * loading has finished. initImpl either marks the manager ready at once, when the initializer flag
 * for this app version is already set, or runs AssetConfigLoader on an IO thread and releases
 * waiting readers when that finishes or fails. Read methods block in waitForInit on a one-shot
 * latch and then delegate to ConfigFacade or LocalConfigStore. Update methods instead require
 * state to have reached ReadyToUpdate and otherwise drop the request. The readiness flag, latch
 * and state are shared between the init thread and callers.
 */
package com.valdanor.pinduoduo.arch.config.asset;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ConfigManager;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;
import com.valdanor.pinduoduo.arch.config.fetch.ConfigFetcher;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.StartupCostUtil;
import com.valdanor.pinduoduo.arch.config.internal.f.ConfigGetReporter;
import com.valdanor.pinduoduo.arch.config.local.LocalConfigStore;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.security.CoreCostMonitor;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigManagerImpl extends ConfigManager {

    /**
     * One-shot latch counted down by onReadyToRead, on which readers block in waitForInit. It is
     * never recreated, so once it is released every later waitForInit passes straight through.
     */
    private CountDownLatch initLatch = new CountDownLatch(1);

    //是否可以开始工作
    private volatile AtomicBoolean readyFlag = new AtomicBoolean(false);

    /**
     * Latest loader state. It is set from the loader callback on the init thread and read by
     * remove and putBoolean, which act only once it is ReadyToUpdate; volatile makes the change
     * visible to caller threads.
     */
    private volatile AssetConfigLoader.InitState state = AssetConfigLoader.InitState.Start;

    private final AppTools appInfo;

    /**
     * Config version reported by the loader after a background init. It stays null on the fast
     * path of initImpl and when loading throws, and getDeviceId then returns null.
     */
    private String backupVersion;

    public ConfigManagerImpl() {
        appInfo = Foundation.getInstance().getAppTools();
        backupVersion = null;
    }

    /**
     * Releases readers by setting the flag and counting the latch down. In debug or test mode it
     * then clears the facade's data via clear2.
     */
    private void onReadyToRead() {
        readyFlag.set(true);
        initLatch.countDown();
        if (ConfigUtils.isDebugEnabled() || ConfigUtils.isTestEnabled()) {
            ConfigFacade.getInstance().clear2();
        }
        Logger.i("PinRC.ConfigManagerImplV2", "onReadyToRead");
    }

    private void onReadyToUpdate() {
        state = AssetConfigLoader.InitState.ReadyToUpdate;
        Logger.i("PinRC.ConfigManagerImplV2", "onReadyToUpdate");
    }

    /**
     * Returns true once readers may proceed. The fast path checks the flag, and a released latch
     * with an unset flag sets the flag. Otherwise it waits up to 10 seconds; the await result is
     * not checked, so a timeout also returns true and callers read whatever the facade holds. Only
     * interruption returns false, after WaitForInitFailure is reported.
     */
    private boolean waitForInit() {
        if (readyFlag.get()) {
            return true;
        }

        if (initLatch.getCount() <= 0) {
            readyFlag.set(true);
            return true;
        }

        try {
            Logger.d("PinRC.ConfigManagerImplV2", "start to wait for init.");
            initLatch.await(10, TimeUnit.SECONDS);
            Logger.d("PinRC.ConfigManagerImplV2", "finish wait for init.");
            return true;
        } catch (InterruptedException e) {
            Logger.e("PinRC.ConfigManagerImplV2", "initLatch exception", e);
            ErrorReporter.reportCode(FailureType.WaitForInitFailure.code, e.getMessage() + "");
            return false;
        }
    }

    @Override
    protected void initImpl() {
        long startTime = SystemClock.elapsedRealtime();
        // Fast path: when the initializer flag for this app version is already true, both stages
        // are entered synchronously and no loader runs.
        if (this.isEnabled()) {
            onReadyToRead();
            onReadyToUpdate();
            StartupCostUtil.logStartupCost("manager_init_success_code_" + state, startTime);
            return;
        }

        // Slow path: loading runs on the IO pool so the caller is not blocked, and readers wait on
        // the latch instead.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "ConfigManagerInit", new Runnable() {
            @Override
            public void run() {
                final long startTime = SystemClock.elapsedRealtime();
                try {
                    final AssetConfigLoader loader = new AssetConfigLoader();
                    loader.init(new AssetConfigLoader.InitListener() {
                        @Override
                        public void onStateChanged(AssetConfigLoader.InitState state) {
                            // Mirrors every loader state into the shared field and logs its
                            // startup cost; reaching ReadyToUpdate also logs through
                            // onReadyToUpdate.
                            ConfigManagerImpl.this.state = state;
                            if (state == AssetConfigLoader.InitState.ReadyToUpdate) {
                                ConfigManagerImpl.this.onReadyToUpdate();
                            }
                            StartupCostUtil.logStartupCost("manager_init_success_code_" + state, startTime);
                        }
                    });

                    // Captured only after loader.init returns, so getDeviceId sees the value only
                    // from this point on.
                    backupVersion = loader.getConfigVersion();

                    CoreCostMonitor.setSdkInitCostMs(SystemClock.elapsedRealtime() - startTime);
                    StartupCostUtil.logStartupCost("on_config_ready", startTime);
                } catch (Throwable tr) {
                    Logger.e("PinRC.ConfigManagerImplV2", "ConfigManagerImpl init error: " + NullSafeOps.safeThrowableMessage(tr));
                    // Updates are unlocked even on failure, so later gateway versions can still be
                    // fetched.
                    onReadyToUpdate();
                    ErrorReporter.reportCode(FailureType.InitError.code, "init error: " + NullSafeOps.safeThrowableMessage(tr));
                } finally {
                    // Runs in finally so the latch is released on success and on failure alike;
                    // without it readers would wait the full 10 seconds.
                    onReadyToRead();
                }
            }
        });
    }

    @Override
    public String getString(String key, String defaultValue) {
        // If the wait was interrupted, the miss is reported and the default is returned without
        // touching the facade.
        if (!waitForInit()) {
            ConfigGetReporter.getDefaultReporter().reportGetConfig(key, null, defaultValue, null);
            return defaultValue;
        }

        return ConfigFacade.getInstance().getString(key, defaultValue);
    }

    @Override
    public void remove(String key) {
        // Asks the fetcher for an explicit update of the key, but only after init has reached
        // ReadyToUpdate; earlier calls are dropped with a debug log.
        if (state != AssetConfigLoader.InitState.ReadyToUpdate) {
            Logger.d("PinRC.ConfigManagerImplV2", "[explicitUpdate] not inited, skip update");
            return;
        }

        ConfigFetcher.getInstance().explicitUpdate(key);
    }

    @Override
    public void putBoolean(String newVersion, boolean allowInterrupt) {
        // Updates to the given version with source "gateway" only after ReadyToUpdate; an earlier
        // version is dropped and reported with its value under remoteCV.
        if (state != AssetConfigLoader.InitState.ReadyToUpdate) {
            Logger.d("PinRC.ConfigManagerImplV2", "[onConfigVersion] Don't process this version %s due to Not finish init", newVersion);
            HashMap<String, String> errMap = new HashMap<>();
            NullSafeOps.safeMapPut(errMap, "remoteCV", newVersion);
            ErrorReporter.reportCodeWithMap(FailureType.UpdateExceptionError.code, "not ready to update", errMap);
            return;
        }

        long startTime = SystemClock.elapsedRealtime();
        ConfigFetcher.getInstance().updateToVersion(newVersion, "gateway");
        CoreCostMonitor.getInstance().reportGatewayCost(startTime);
    }

    @Override
    public String getAppId() {
        if (!waitForInit()) {
            return null;
        }

        // Returns the localVersion field of the stored version, or null when it is empty or the
        // init wait was interrupted.
        String sessionId = LocalConfigStore.getInstance().getLocalVersion().localVersion;
        return !TextUtils.isEmpty(sessionId) ? sessionId : null;
    }

    @Override
    public String getSessionId() {
        if (!waitForInit()) {
            return null;
        }

        // Works like getAppId but returns the localCvv field of the stored version.
        String sessionId = LocalConfigStore.getInstance().getLocalVersion().localCvv;
        return !TextUtils.isEmpty(sessionId) ? sessionId : null;
    }

    @Override
    public String getDeviceId() {
        // Does not wait for init; returns the loader version captured in initImpl, or null while
        // it is unset or empty.
        if (TextUtils.isEmpty(backupVersion)) {
            Logger.i("PinRC.ConfigManagerImplV2", "backup cvv is empty");
            return null;
        }
        return backupVersion;
    }

    @Override
    public void clear() {
        // Marks initialization done for the current app version name, so the next initImpl takes
        // the fast path; it writes only when the flag is not already true.
        String key = "KEY_INITIALIZER_DONE_FOR_" + appInfo.getVersionName();
        if (!this.isEnabled()) {
            ConfigInitializer.getInstance().putString(key, Boolean.TRUE.toString());
        }
    }

    @Override
    public boolean isEnabled() {
        // The key includes the version name, so after an upgrade from version name 1.0 to 1.1 a
        // new key is read, it defaults to false and the loader path runs again.
        String key = "KEY_INITIALIZER_DONE_FOR_" + appInfo.getVersionName();
        return ObjectUtils.equals(Boolean.TRUE.toString(), ConfigInitializer.getInstance().getString(key, Boolean.FALSE.toString()));
    }
}
