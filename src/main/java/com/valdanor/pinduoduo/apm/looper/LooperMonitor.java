/*
 * Contract for a main-thread looper monitor: implementers supply the listener, running state and
 * config. The optional hooks default to null or false, and setMessageLogger installs a Printer on
 * the main Looper.
 */
package com.valdanor.pinduoduo.apm.looper;

import android.os.Looper;
import android.util.Printer;

import com.valdanor.pinduoduo.apm.gctrace.GcTraceConfig;

public interface LooperMonitor {

    void setListener(LifecycleCallback listener);

    boolean isRunning();

    default void setMessageLogger(Printer printer) {
        Looper.getMainLooper().setMessageLogging(printer);
    }

    MonitorConfig getConfig();

    default GcTraceConfig getStateProvider() {
        return null;
    }

    default String getThreadStack(Thread thread) {
        return null;
    }

    default String getThreadState(Thread thread) {
        return null;
    }

    default boolean isEnabled() {
        return false;
    }
}
