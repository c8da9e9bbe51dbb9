/*
 * Stands in as the trigger for processes that must not update config. Every event and manual
 * update method only logs a warning with the OS version and does no update work, while the stores
 * and lookups from ContextTrigger still work.
 */
package com.valdanor.pinduoduo.arch.config.internal.trigger;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.util.List;

public class NoopTrigger extends ContextTrigger {
    private static final String TAG = "PinRC.NoopTrigger";

    /**
     * Read once when the instance is created, and used only to fill in the OS version in the
     * warnings.
     */
    private final AppTools environment = Foundation.getInstance().getAppTools();

    public NoopTrigger(EventDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public void onKeyChanged(final String uid) {
        Logger.w(TAG, "Just support 'RemoteConfig.instance().onLoggingStateChanged()' on main " + "process"
                + ", cur %s, uid: %s", environment.getOsVersion(), uid);
    }

    @Override
    public void onFlagChanged(final String pddConfig, boolean needReset) {
        Logger.w(TAG, "Just support return header on main process, cur: %s, PDD-CONFIG: %s", environment.getOsVersion(), pddConfig);
    }

    @Override
    public void updateAbManually() {
        Logger.w(TAG, "Just support updateABManually on main process, cur: %s", environment.getOsVersion());
    }

    @Override
    public void updateAbExpManually(final List<String> changedLpList, final Long sequence, final String fromThread) {
        Logger.w(TAG, "Just support updateABExpManual on main process, cur: %s", environment.getOsVersion());
    }

    @Override
    public void updateConfigManually(final String info) {
        Logger.w(TAG, "Just support updateConfigManually on main process, cur: %s", environment.getOsVersion());
    }
}
