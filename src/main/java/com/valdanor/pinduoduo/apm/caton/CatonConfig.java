/*
 * Default settings for the main-thread stall monitor. An implementer only has to supply
 * getMonitorConfig; every other method has a default. CatonPlugin reads the threshold, record
 * limit, heartbeat and extra-info hooks from it when it starts and when it reports.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.os.Looper;
import android.util.Printer;

import com.valdanor.pinduoduo.apm.looper.LooperMonitor;

import java.util.Map;

public interface CatonConfig {
    default boolean isCatonEnabled() {
        return true;
    }

    default boolean isStackEnabled() {
        return true;
    }

    /**
     * Installs the printer as the main Looper's message logger, so it receives the Looper's
     * dispatch-start and dispatch-finish lines.
     */
    default void setLogPrinter(Printer pr) {
        Looper.getMainLooper().setMessageLogging(pr);
    }

    default int getMaxCdMs() {
        return 300000;
    }

    /**
     * CatonPlugin replaces a non-positive value with 1500, but uses the record limit from
     * getMaxRecords as given.
     */
    default int getThresholdMs() {
        return 1500;
    }

    default int getMaxRecords() {
        return 200;
    }

    default boolean isFrameEnabled() {
        return false;
    }
    default int[] getFpsLevels() {
        return new int[]{25, 14, 7, 3, 1, 0};
    }

    /**
     * Returning null makes CatonPlugin skip adding its nativeStack and threadState extras.
     */
    default Map<String, String> getExtraInfo(boolean refresh) {
        return null;
    }

    default boolean isHeartBeatEnabled() {
        return true;
    }

    LooperMonitor getMonitorConfig();
}
