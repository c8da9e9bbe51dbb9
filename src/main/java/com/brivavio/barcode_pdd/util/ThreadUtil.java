package com.brivavio.barcode_pdd.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scanner setup and control run in order on one worker thread; result handling runs on a pool.
 */
public class ThreadUtil {
    private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor();
    private static final ExecutorService SUB = Executors.newCachedThreadPool();

    public static void runOnSingleThread(Runnable runnable) {
        SINGLE.execute(runnable);
    }

    public static void runOnSubThread(Runnable runnable) {
        SUB.execute(runnable);
    }
}
