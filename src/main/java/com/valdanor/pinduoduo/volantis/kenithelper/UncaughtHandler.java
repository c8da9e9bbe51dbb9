/*
 * Wraps the uncaught-exception handler that was the default at construction time. A crash is
 * logged and recorded in CrashTracker before that earlier handler runs.
 */
package com.valdanor.pinduoduo.volantis.kenithelper;

import xmg.mobilebase.kenit.lib.util.KenitLog;

class UncaughtHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;

    public UncaughtHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Any failure in the logging or crash bookkeeping is swallowed, so the earlier handler
        // still receives the crash.
        try {
            KenitLog.info("Kenit.PDDUncaughtExceptionHandler", "uncaughtException:" + e.getMessage());
            CrashTracker.markCrash();
            CrashTracker.handleCrash(e);
        } catch (Throwable ignore) {
            // ignore
        }
        defaultHandler.uncaughtException(t, e);
    }
}
