/*
 * Answers the event library's gate questions. isAllowed is false for every name, forcing holds
 * only in the main process, denial for a name comes from DeviceUtils.check, and the debug flag
 * follows whether the app is in the foreground.
 */
package com.valdanor.station.appinit.core.event;

import com.melvetor.android.common.build.ProcessInfo;
import com.melvetor.android.common.util.DeviceUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.event.gate.GateStrategy;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

public class EventPolicyImpl implements GateStrategy {
    @Override
    public boolean isAllowed(String name) {
        return false;
    }

    @Override
    public boolean isForced() {
        return ProcessInfo.isMainProcess();
    }

    @Override
    public boolean isDenied(String name) {
        return DeviceUtils.check(NewBaseApplication.getApplication(), name);
    }

    @Override
    public boolean isDebug() {
        return Foundation.getInstance().getAppTools().isForeground();
    }
}
