/*
 * Drives config, AB and experiment updates for the process where updates may run. The constructor
 * builds the AB worker and the experiment worker, along with an UpdateManager whose property
 * callback feeds back into those workers. Gateway version strings, uid changes and manual update
 * requests are checked and then handed to these workers or to ConfigFacade. Manual updates run on
 * the BS thread pool, and each one rechecks that the current process may do the work.
 */
package com.valdanor.pinduoduo.arch.config.internal.trigger;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.local.LocalConfigStore;
import com.valdanor.pinduoduo.arch.config.internal.ConfigFacade;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.StartupCostUtil;
import com.valdanor.pinduoduo.arch.config.internal.UpdateManager;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABWorker;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpWorker;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.TimeTaskScheduler;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainTrigger extends ContextTrigger {
    private static final String TAG = "PinRC.MainTrigger";

    /**
     * Assigned only in the constructor, and only when debug or test is enabled. They stay null
     * otherwise.
     */
    private ABWorker abManager;
    private AbExpWorker updateManager;

    public MainTrigger(EventDispatcher dispatcher) {
        super(dispatcher);
        long start = System.currentTimeMillis();
        if (ConfigUtils.isDebugEnabled() || ConfigUtils.isTestEnabled()) {
            abManager = new ABWorker(this);

            final Supplier<UpdateManager> newUpdateManager = createUpdateManagerProvider();
            // updateManager is assigned before the supplier's get() runs on the next lines, so the
            // callback built inside that supplier finds the field already set.
            updateManager = new AbExpWorker(this, newUpdateManager);

            Logger.i(TAG, "updateManager.get().initAsync();");
            newUpdateManager.get().startInitAsync();
        }
        // The scheduler start and the "main_trigger" cost report happen only when debug is
        // enabled.
        if (ConfigUtils.isDebugEnabled()) {
            new TimeTaskScheduler().initAsync();
            long costTime = System.currentTimeMillis() - start;
            ReportUtils.reportCostTime("main_trigger", costTime);
        }
    }

    private Supplier<UpdateManager> createUpdateManagerProvider() {
        // The callback routes a UID property change to updateManager.onLoggingChanged. Any other
        // property change schedules a full experiment update, passing oldValue as the fromThread
        // argument.
        return Lazies.memoize(new Supplier<UpdateManager>() {
            @Override
            public UpdateManager get() {
                UpdateManager.PropertyChangeCallback callback = new UpdateManager.PropertyChangeCallback() {
                    @Override
                    public void onPropertyChanged(UpdateManager.LocalProperty lp, String curValue, String oldValue) {
                        Logger.i(TAG, "UpdateManager onPropertyChanged trigger updateABExpManual :  " + lp.key + " newVal: " + curValue);
                        if (lp == UpdateManager.LocalProperty.UID) {
                            Logger.i(TAG, "lp is equal");
                            updateManager.onLoggingChanged(curValue);
                            return;
                        }

                        updateAbExpManually(null, null, oldValue);
                    }
                };
                return new UpdateManager(MainTrigger.this, callback);
            }
        });
    }

    /**
     * Compares the third character of the whole string, not of a split field. That character must
     * be '1' in prod and '0' otherwise, and an empty string never matches.
     */
    private boolean isEnvMatched(String pddConfig) {
        if (TextUtils.isEmpty(pddConfig)) {
            return false;
        }

        boolean isProd = Foundation.getInstance().getEnvironment().isProd();
        char c = pddConfig.charAt(2);
        if (isProd) {
            return c == '1';
        } else {
            return c == '0';
        }
    }

    /**
     * Removes the given info through ConfigFacade, but only in a process where config work is
     * allowed.
     */
    private static void dispatchConfigUpdate(final String info) {
        if (ConfigUtils.canWorkInCurrentProcess()) {
            ConfigFacade.getInstance().remove(info);
        }
    }

    private void updateAbExpInProcess(final List<String> changedLpList, final Long sequence, final String fromThread) {
        if (ConfigUtils.canWorkInCurrentProcess()) {
            updateManager.updateManually(changedLpList, sequence, fromThread);
        }
    }

    private void updateAbInProcess() {
        if (ConfigUtils.canWorkInCurrentProcess()) {
            abManager.load(false, "other");
        }
    }

    @Override
    public void onKeyChanged(final String uid) {
        ConfigStore dataStore = ConfigInitializer.getConfigStore();
        String preUid = dataStore.getString("cur_uid", null);

        if (TextUtils.isEmpty(preUid)) {
            preUid = null;
        }
        ConfigInitializer.getConfigStore().putString("cur_uid", uid);

        Logger.i(TAG, "onLoggingStateChanged: newUid: %s; preUid: %s. savedUid: %s", uid, preUid, ConfigInitializer.getConfigStore()
                .getString("cur_uid", "null"));
        if (ObjectUtils.equals(uid, preUid)) {
            return;
        }

        // The AB worker is told synchronously, while the experiment worker is told on the BS pool.
        if (ConfigUtils.isDebugEnabled()) {
            abManager.onLoggingChanged(uid, preUid);

            ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#onLoggingChanged", new Runnable() {
                @Override
                public void run() {
                    Logger.i(TAG, "onLoggingStateChanged, uid is %s", uid);
                    updateManager.onLoggingChanged(uid);
                }
            });
        }
    }

    @Override
    public void onFlagChanged(final String pddConfig, boolean needReset) {
        if (TextUtils.isEmpty(pddConfig)) {
            Logger.w(TAG, "onGatewayVersionChanged pddConfig is empty");
            ErrorReporter.reportCode(FailureType.UpdateExceptionError.code, "pddConfig is empty");
            return;
        }

        if (!ConfigUtils.canWorkInCurrentProcess()) {
            Logger.w(TAG, "onGatewayVersionChanged should not update");
            ErrorReporter.reportCode(FailureType.UpdateExceptionError.code, "can not update in other process");
            return;
        }

        // 检查定时任务
        TimeTaskScheduler.tryRunCheck();

        // Input with fewer than three fields, or one that fails the environment check, is reported
        // and dropped.
        final String[] infoStrs = NullSafeOps.safeStringSplit(pddConfig, ",");
        if (infoStrs.length < 3) {
            Logger.d(TAG, "Unexpected receiving version: " + pddConfig);

            Map<String, String> details = new HashMap<>();
            NullSafeOps.put(details, "PDD-CONFIG", pddConfig);
            ErrorReporter.reportCodeWithMap(FailureType.UpdateExceptionError.code, "unexpected pddConfig", details);
            return;
        }

        if (!isEnvMatched(pddConfig)) {
            Logger.d(TAG, "Filter unexpected Env config env-prod: %s, Cvv: %s", Foundation.getInstance().getEnvironment().isProd(), pddConfig);

            Map<String, String> details = new HashMap<>();
            NullSafeOps.put(details, "PDD-CONFIG", pddConfig);
            ErrorReporter.reportCodeWithMap(FailureType.UpdateExceptionError.code, "verifyEnv pddConfig failed", details);
            return;
        }

        Logger.d(TAG, "onGatewayVersionChanged: %s", pddConfig);

        String abVersionStr = infoStrs[2];
        abManager.updateFromGateway(StartupCostUtil.parseLong(abVersionStr), needReset);

        String configVersionStr = infoStrs[1];
        ConfigFacade.getInstance().putBoolean(configVersionStr, needReset);

        String localCv = LocalConfigStore.getInstance().getLocalVersion().localVersion;
        ReportUtils.reportColdStartConfigUpdate(localCv, configVersionStr, false);

        if (infoStrs.length < 4) {
            return;
        }

        String newMonicaVersionStr = infoStrs[3];
        long newMonicaVersion = StartupCostUtil.parseLong(newMonicaVersionStr);

        // The old version is read before onGatewayVersion runs, so the report carries both the old
        // and the new value.
        long oldMonicaVersion = getExpCommonStore().getLong("key_monica_version", 0L);
        updateManager.onGatewayVersion(newMonicaVersion);
        ReportUtils.reportColdStartExpUpdate(oldMonicaVersion, newMonicaVersion, true);
    }

    @Override
    public void updateAbManually() {
        // The new Throwable records the caller's stack in the log. The work itself runs later on
        // the BS pool.
        Logger.i(TAG, "updateABManually", new Throwable());
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#updateABManually", () -> updateAbInProcess());
    }

    @Override
    public void updateAbExpManually(final List<String> changedLpList, final Long sequence, final String fromThread) {
        Logger.i(TAG, "updateABExpManual", new Throwable());
        ThreadPool.getInstance()
                .computeTask(ThreadBiz.BS, "RemoteConfig#updateABExpManual", () -> updateAbExpInProcess(changedLpList, sequence, fromThread));
    }

    @Override
    public void updateConfigManually(final String info) {
        Logger.i(TAG, "updateConfigManually", new Throwable());
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#updateConfigManually", () -> dispatchConfigUpdate(info));
    }
}
