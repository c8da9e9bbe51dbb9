/*
 * Forwards download success or failure to native code through an opaque handle given at
 * construction; a zero handle makes both callbacks do nothing.
 */
package com.valdanor.almighty.ai.init;

import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;

public class AlmightyFileDownloadListenerJni implements AlmightyFileDownloadListener {

    private final long nativeHandle;

    public AlmightyFileDownloadListenerJni(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Receives the handle back as ptr together with the outcome flag and the message given to
     * onSuccess or onFailed.
     */
    private native void onCallback(long ptr, boolean isSuccess, String msg);

    @Override
    public void onFailed(String msg) {
        if (nativeHandle != 0L) {
            onCallback(nativeHandle, false, msg);
        }
    }

    @Override
    public void onSuccess(String msg) {
        if (nativeHandle != 0L) {
            onCallback(nativeHandle, true, msg);
        }
    }

}
