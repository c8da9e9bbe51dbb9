/*
 * Holds process-wide static atomic state; isReady reads the initialized flag directly, without
 * locking, and sees writes from any thread.
 */
package com.valdanor.pinduoduo.glide.monitor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageMonitorState {

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private static final AtomicInteger counter = new AtomicInteger(0);

    public static boolean isReady() {
        return initialized.get();
    }
}
