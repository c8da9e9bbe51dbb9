package com.valdanor.pinduoduo.so_loader.util;

import android.os.Process;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tags that tell apart temporary files made at the same time by different processes and threads.
 */
public class TagUtils {
    private static final AtomicInteger counter = new AtomicInteger();

    public static String getUniqueTag() {
        return Process.myPid() + "_" + Thread.currentThread().getId() + "_" + counter.incrementAndGet();
    }
}
