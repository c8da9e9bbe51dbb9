/*
 * Runs HTTP DNS tasks on one shared thread pool, which is created when getInstance first loads the
 * holder class.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class HttpDnsThreadPool {
    private ThreadPoolExecutor executor = null;

    public static HttpDnsThreadPool getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private HttpDnsThreadPool() {
        initExecutor();
    }

    private void initExecutor() {
        // Four core and six maximum non-daemon threads named for HTTP DNS; the queue takes up to
        // Integer.MAX_VALUE tasks, so threads beyond the four core ones start, and the oldest
        // queued task is dropped, only once that queue is full.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 6, 30000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(Integer.MAX_VALUE), okhttp3.internal.Util.threadFactory("Network#HttpDNS", false), new ThreadPoolExecutor.DiscardOldestPolicy());
        this.executor = pool;
        // Lets even core threads exit after 30 seconds idle, so an unused pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable task) {
        ThreadPoolExecutor pool = this.executor;
        if (pool != null) {
            if (pool.isShutdown()) {
                this.executor.prestartAllCoreThreads();
            }
            this.executor.execute(task);
        }
    }

    /**
     * The JVM builds INSTANCE once, on first access to this class, with no explicit locking.
     */
    private static class SingletonHolder {
        private static final HttpDnsThreadPool INSTANCE = new HttpDnsThreadPool();
    }
}
