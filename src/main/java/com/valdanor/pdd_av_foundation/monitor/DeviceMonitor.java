/*
 * Decides once, in the constructor, whether device monitoring is on, and if so registers a
 * lifecycle listener. The host is held weakly, so the monitor doesn't keep it alive.
 */
package com.valdanor.pdd_av_foundation.monitor;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;

import java.lang.ref.WeakReference;

public class DeviceMonitor {
    private String tag;
    private final boolean enabled;
    private final String bizName;
    private final boolean deviceMonitorEnabled = BoolConfigShell
            .getInstance().getBoolean("ab_enable_device_monitor_550", true);
    private final boolean reportThrowEnabled = BoolConfigShell
            .getInstance().getBoolean("ab_enable_report_throw_6270", true);
    private final WeakReference<DeviceMonitorHost> hostRef;
    private AppLifecycle.AppLifecycleListener lifecycleListener = new AppLifecycle.AppLifecycleListener() {
    };

    public DeviceMonitor(boolean monitorEnabled, String bizName, DeviceMonitorHost host) {
        // Both the caller's flag and the config switch must be true; the switch is read at field
        // initialisation and defaults to true.
        this.enabled = monitorEnabled && deviceMonitorEnabled;
        this.bizName = bizName;
        this.hostRef = new WeakReference<>(host);

        Logger.i("DeviceMonitor", "enableDeviceMonitor = " + enabled);
        if (enabled) {
            // AppLifecycle holds listeners weakly, so this field is what keeps the listener
            // reachable while the monitor lives.
            AppLifecycle.addListener(lifecycleListener);
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
