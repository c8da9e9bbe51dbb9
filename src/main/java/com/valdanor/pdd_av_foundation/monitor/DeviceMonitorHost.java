package com.valdanor.pdd_av_foundation.monitor;

/**
 * Marker type for the object that owns a DeviceMonitor.
 */
public interface DeviceMonitorHost {
}
