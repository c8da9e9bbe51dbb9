/*
 * Adapts the LooperMonitor2 singleton to StorageHelper through the shared static instance,
 * forwarding each call. appendTo writes a snapshot dump into the caller's builder only once the
 * monitor has started; otherwise it records a looper_monitor_not_init error and returns false.
 */
package com.valdanor.pinduoduo.apm.looper;

import com.valdanor.pinduoduo.apm.common.api.StorageHelper;

public class LooperMonitorImpl implements StorageHelper {

    public static final LooperMonitorImpl instance = new LooperMonitorImpl();


    @Override
    public boolean appendTo(StringBuilder builder) {
        if (!LooperMonitor2.getInstance().isStarted()) {
            LooperMonitor2.getInstance().reportError("looper_monitor_not_init", null);
            return false;
        }
        builder.append(LooperMonitor2.getInstance().dumpSnapshot(true));
        return true;
    }

    @Override
    public boolean isEnabled() {
        return LooperMonitor2.getInstance().isDumpEnabled();
    }

    @Override
    public String formatKey(String s, long l) {
        return LooperMonitor2.getInstance().parseSnapshot(s, l);
    }

    @Override
    public void putRecord(String key, String value) {
        LooperMonitor2.getInstance().reportError(key, value);
    }
}
