package com.valdanor.el.v8.core;

/**
 * Kept by a VMState only: when the VMState is collected without release(), this watcher is
 * collected with it and frees the native VM from its finalizer (the same release as
 * VMReleaseRunnable.run).
 */
public class VMReleaseFinalizeWatcher extends VMReleaseRunnable {

    public VMReleaseFinalizeWatcher(long sessionId, long nativePtr, String pageKey) {
        super(sessionId, nativePtr, pageKey);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            run();
        } finally {
            super.finalize();
        }
    }
}
