/*
 * Starts idle core threads on an executor, up to maxPrestartCount, and stops early once the
 * executor reports that every core thread is running.
 */
package com.valdanor.pinduoduo.threadpool;

import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolUtils {

    public static void prestartCoreThreads(final ThreadPoolExecutor pmExecutor, final int maxPrestartCount) {
        // A count of zero or less starts no thread; with 12 core threads and a count of 4, at most
        // four start.
        for (int i = 0; i < maxPrestartCount; i++) {
            if (!pmExecutor.prestartCoreThread()) {
                // If core threads have started, prestartCoreThread() returns false.
                break;
            }
        }
    }
}
