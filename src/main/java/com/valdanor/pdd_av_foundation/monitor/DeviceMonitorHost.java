package com.valdanor.pdd_av_foundation.monitor;

/**
 * The object that owns a DeviceMonitor: the check it runs for the monitor (the camera closes
 * itself when it need not stay open, the recorder stops and reschedules).
 */
public interface DeviceMonitorHost {
    boolean onDeviceCheck();
}
