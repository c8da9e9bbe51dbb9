/*
 * Forwards download success or failure to native code, tagged with the native pointer the listener
 * was built with.
 */
package com.valdanor.almighty.ai.file;

import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;

public class AlmightyFileDownloadListenerJni implements AlmightyFileDownloadListener {
    private final long native_ptr;

    public AlmightyFileDownloadListenerJni(long native_ptr) {
        this.native_ptr = native_ptr;
    }

    @Override
    public void onSuccess(String filePath) {
        // A zero pointer means there is no native target, so both callbacks are dropped silently.
        if (native_ptr != 0) {
            onCallback(native_ptr, true, filePath);
        }
    }

    @Override
    public void onFailed(String cause) {
        if (native_ptr != 0) {
            onCallback(native_ptr, false, cause);
        }
    }

    /**
     * The success flag tells the native side whether the string is a file path or a failure cause.
     */
    private native void onCallback(long native_ptr, boolean success, String msgOrFilePath);
}
