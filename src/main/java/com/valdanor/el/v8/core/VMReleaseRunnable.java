package com.valdanor.el.v8.core;

import xmg.mobilebase.lego.utils.VMReleaseHelper;

/**
 * Frees a VM's native memory when run (FinalizerWatchStrategy hands it to the host's finalize
 * watcher); does nothing once VMState.release has cleared the pointer.
 */
public class VMReleaseRunnable implements Runnable, NativeReleasable {
    private final long sessionId;
    private volatile long nativePtr;
    private final String pageKey;

    public VMReleaseRunnable(long sessionId, long nativePtr, String pageKey) {
        this.sessionId = sessionId;
        this.nativePtr = nativePtr;
        this.pageKey = pageKey;
    }

    @Override
    public void clearNativePtr() {
        nativePtr = 0;
    }

    @Override
    public void run() {
        long ptr = nativePtr;
        nativePtr = 0;
        VMReleaseHelper.releaseAsync(sessionId, ptr, pageKey);
    }
}
