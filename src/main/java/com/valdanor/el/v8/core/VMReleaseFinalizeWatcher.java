package com.valdanor.el.v8.core;

import xmg.mobilebase.lego.utils.VMReleaseHelper;

/**
 * Kept by a VMState only: when the VMState is collected without release(), this watcher is
 * collected with it and frees the native VM from its finalizer.
 */
public class VMReleaseFinalizeWatcher implements NativeReleasable {
    private final long sessionId;
    private volatile long nativePtr;
    private final String pageKey;

    public VMReleaseFinalizeWatcher(long sessionId, long nativePtr, String pageKey) {
        this.sessionId = sessionId;
        this.nativePtr = nativePtr;
        this.pageKey = pageKey;
    }

    @Override
    public void clearNativePtr() {
        nativePtr = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            long ptr = nativePtr;
            nativePtr = 0;
            VMReleaseHelper.releaseAsync(sessionId, ptr, pageKey);
        } finally {
            super.finalize();
        }
    }
}
