/*
 * Drives a module through setup, start and stop, and leaves the module's own work to overridable
 * hooks such as canSetup, canStart and the abstract onStart. setup() must succeed first. It
 * records whether the current process matches the module's scope, marks the module as set up and
 * registers for changes to its gray key. start() then checks the gray key and canStart, runs
 * onStart and stores the outcome in an atomic flag, while stop() runs onStop and clears that flag.
 * Later gray key changes call start() or stop() again, and lifecycle metrics are reported only
 * when the process matched at setup.
 */
package com.valdanor.almighty.client.module;

import android.content.Context;
import android.os.SystemClock;

import cc.dorteza.ipcinvoker.j_2;

import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.client.report.ModuleLifecycleReporter;
import com.valdanor.almighty.config.callback.ChangeListener;
import com.valdanor.almighty.core.AiMode;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.util.DeviceSupport;
import com.valdanor.almighty.util.StringUtils;
import com.valdanor.almighty.util.ThrowableUtils;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.core.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AlmightyBaseModule implements AiMode {
    private static final String TAG = "Almighty.AlmightyBaseModule";
    private AlmightyClient host;
    /**
     * Passes config changes for this module's gray key to onGrayKeyChange. It is registered only
     * by a successful setup with a non-empty key.
     */
    private final ChangeListener grayKeyListener = new ChangeListener() {
        @Override // com.valdanor.almighty.config.callback.ChangeListener
        public final void onChange(String key, boolean value) {
            AlmightyBaseModule.this.onGrayKeyChange(key, value);
        }
    };
    private final AtomicBoolean startedFlag = new AtomicBoolean(false);
    private final AtomicBoolean setupFlag = new AtomicBoolean(false);
    /**
     * Computed once in setup(). Every metric call in start() and stop() is skipped while it is
     * false.
     */
    private boolean processEnabled = false;
    /**
     * Read by the failure report. start() sets 1 for a closed gray key and 104 when onStart
     * throws, and subclasses may set their own code before canStart returns false.
     */
    private int errorCode = 0;
    private String errorMsg = null;

    /**
     * ALL and MAIN scopes compare the app's package name with j_2.f(). Any other scope compares
     * AlmightyFacade.getProcessName() with it instead.
     */
    private boolean isProcessMatched() {
        AiScope scope = getScope();
        if (scope == AiScope.ALL || scope == AiScope.MAIN) {
            return StringUtils.contentEquals(DeviceSupport.getPackageName(getContext()), j_2.f());
        }
        return StringUtils.contentEquals(AlmightyFacade.getProcessName(), j_2.f());
    }

    private void registerGrayKeyListener() {
        String grayKey = getGrayKey();
        // Without a gray key nothing is registered, so config changes never restart or stop such a
        // module.
        if (StringUtils.isEmpty(grayKey)) {
            return;
        }
        getHost().getConfigSystem().registerChangeListener(grayKey, this.grayKeyListener);
    }

    private void reportStartFailed(AlmightyReporter reporter, int reportEntry) {
        // The entry field is sent as 1, and AlmightyFacade.isEnabled() fills the first-install
        // field.
        ModuleLifecycleReporter.reportStartFailedDetail(reporter, reportEntry, getName(), 1, AlmightyFacade.isEnabled(), getErrorCode(), getErrorMsg());
    }

    public final void setHost(AlmightyClient almightyClient) {
        this.host = almightyClient;
    }

    public final AlmightyClient getHost() {
        return this.host;
    }

    @Override // com.valdanor.almighty.core.AiMode
    public final boolean isSetup() {
        return this.setupFlag.get();
    }

    @Override // com.valdanor.almighty.core.AiMode
    public final boolean isStarted() {
        return this.startedFlag.get();
    }

    @Override // com.valdanor.almighty.core.AiMode
    public final boolean setup() {
        // A module that is already set up returns true without checking the process or canSetup
        // again.
        if (isSetup()) {
            Logger.i(TAG, "setup, %s is already setup", getName());
            return true;
        }
        // Stored before canSetup runs, so a subclass's canSetup can already read
        // isProcessEnabled().
        this.processEnabled = isProcessMatched();
        boolean canSetup = canSetup();
        // The flag takes the result even when it is false. A refused setup therefore leaves
        // isSetup false, and a later setup() call evaluates everything again.
        setSetupFlag(canSetup);
        Logger.i(TAG, "%s setup:%b", getName(), Boolean.valueOf(canSetup));
        if (canSetup) {
            registerGrayKeyListener();
            onSetupDone();
        }
        return canSetup;
    }

    @Override // com.valdanor.almighty.core.AiMode
    public final boolean start() {
        // Taken before onBeforeStart, so the reported start time covers every hook up to
        // onAfterStart and the success count.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (!isSetup()) {
            Logger.i(TAG, "start, %s is not setup", getName());
            return false;
        } else if (isStarted()) {
            Logger.i(TAG, "start, %s is already start", getName());
            return true;
        } else {
            onBeforeStart();
            AlmightyReporter reporter = getHost().getReporter();
            int reportEntry = getReportEntry();
            boolean isProcessEnabled = isProcessEnabled();
            if (isProcessEnabled) {
                // Setup success is counted here rather than in setup(). It is counted on each
                // start() call that gets past the setup and started checks, even when the start
                // then fails.
                ModuleLifecycleReporter.reportSetupSuccess(reporter, reportEntry);
            }
            // A closed gray key ends the attempt before onStart. If the key opens later,
            // onGrayKeyChange calls start() again.
            if (isGrayKeyRequired() && !isGrayKeyOpen()) {
                Logger.i(TAG, "start, %s gray key not open", getName());
                if (isProcessEnabled) {
                    setError(1, null);
                    reportStartFailed(reporter, reportEntry);
                }
                return false;
            } else if (!canStart()) {
                Logger.i(TAG, "start, %s canStart is false", getName());
                if (isProcessEnabled) {
                    reportStartFailed(reporter, reportEntry);
                }
                return false;
            } else {
                boolean started = false;
                try {
                    started = onStart();
                } catch (Exception e) {
                    setErrorCode(104);
                    setErrorMsg(ThrowableUtils.getStackTraceString(e));
                    Logger.w(TAG, "start, onStart:", e);
                }
                setStartedFlag(started);
                if (started) {
                    onAfterStart();
                }
                Logger.i(TAG, "%s start, isStart:%b", getName(), Boolean.valueOf(started));
                if (isProcessEnabled) {
                    if (started) {
                        ModuleLifecycleReporter.reportStartSuccess(reporter, reportEntry);
                        long endRealtime = SystemClock.elapsedRealtime();
                        // Two durations are sent: one from entering start() and one from
                        // AlmightyFacade.getSetupTime(). For example, entry at 5000 ms, end at
                        // 5120 ms and a setup time of 3000 ms give 120 and 2120.
                        ModuleLifecycleReporter.reportStartCostTime(reporter, getName(), 1, endRealtime - elapsedRealtime, endRealtime - AlmightyFacade.getSetupTime(), AlmightyFacade.isEnabled());
                    } else {
                        reportStartFailed(reporter, reportEntry);
                    }
                }
                return started;
            }
        }
    }

    public final void stop() {
        if (!isStarted()) {
            Logger.i(TAG, "stop, %s is not start", getName());
            return;
        }
        // onStop runs while isStarted() is still true; the flag is cleared only afterwards.
        onStop();
        setStartedFlag(false);
        Logger.i(TAG, "stop, %s", getName());
        if (isProcessEnabled()) {
            ModuleLifecycleReporter.reportStopped(getHost().getReporter(), getReportEntry());
        }
    }

    public final void setSetupFlag(boolean setup) {
        this.setupFlag.set(setup);
    }

    public final void setStartedFlag(boolean started) {
        this.startedFlag.set(started);
    }

    protected final Context getContext() {
        return getHost().getContext();
    }

    protected boolean canSetup() {
        return true;
    }

    protected void onSetupDone() {
    }

    protected String getGrayKey() {
        return null;
    }

    protected int getReportEntry() {
        return 0;
    }

    protected boolean isProcessEnabled() {
        return this.processEnabled;
    }

    /**
     * A true value goes through all of start()'s checks, so a module that was never set up stays
     * stopped. A false value stops the module only if it is started.
     */
    protected void onGrayKeyChange(String key, boolean value) {
        Logger.i(TAG, "onGrayKeyValueChange, %s:%b", key, Boolean.valueOf(value));
        if (value) {
            start();
        } else {
            stop();
        }
    }

    protected boolean isGrayKeyRequired() {
        return true;
    }

    protected boolean canStart() {
        return true;
    }

    protected void onBeforeStart() {
    }

    protected abstract boolean onStart();

    protected void onAfterStart() {
    }

    protected void onStop() {
    }

    /**
     * A module without a gray key counts as open. Otherwise the config's hit test decides, with
     * true passed as its second argument.
     */
    protected boolean isGrayKeyOpen() {
        String grayKey = getGrayKey();
        if (StringUtils.isEmpty(grayKey)) {
            return true;
        }
        return getHost().getConfigSystem().isHitTest(grayKey, true);
    }

    protected int getErrorCode() {
        return this.errorCode;
    }

    protected void setErrorCode(int code) {
        this.errorCode = code;
    }

    protected String getErrorMsg() {
        return this.errorMsg;
    }

    protected void setErrorMsg(String msg) {
        this.errorMsg = msg;
    }

    protected void setError(int code, String msg) {
        setErrorCode(code);
        setErrorMsg(msg);
    }
}
