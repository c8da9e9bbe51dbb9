package com.valdanor.pinduoduo.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {

    @Test
    public void runsTasksOnPoolThreadsAndOnTheMainThread() throws Exception {
        ThreadPool pool = ThreadPool.getInstance();
        AtomicReference<Thread> ioThread = new AtomicReference<>();
        CountDownLatch ioDone = new CountDownLatch(1);
        pool.ioTask(ThreadBiz.Tool, "ThreadPoolTest#io", () -> {
            ioThread.set(Thread.currentThread());
            ioDone.countDown();
        });
        assertTrue(ioDone.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), ioThread.get());

        // From a worker thread, a UI task runs on the main thread once its looper runs.
        AtomicReference<Thread> uiThread = new AtomicReference<>();
        CountDownLatch posted = new CountDownLatch(1);
        pool.computeTask(ThreadBiz.Tool, "ThreadPoolTest#post", () -> {
            pool.uiTask(ThreadBiz.Tool, "ThreadPoolTest#ui", () -> uiThread.set(Thread.currentThread()));
            posted.countDown();
        });
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertSame(Looper.getMainLooper().getThread(), uiThread.get());
    }

    @Test
    public void delayedTasksWaitForTheirDelay() throws Exception {
        ThreadPool pool = ThreadPool.getInstance();
        StringBuilder ui = new StringBuilder();
        pool.uiTaskDelay(ThreadBiz.Tool, "ThreadPoolTest#uiDelay", () -> ui.append("ran"), 1000);
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals("", ui.toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("ran", ui.toString());

        long start = System.nanoTime();
        AtomicLong ranAt = new AtomicLong();
        CountDownLatch ran = new CountDownLatch(1);
        pool.delayTask(ThreadBiz.Tool, "ThreadPoolTest#delay", () -> {
            ranAt.set(System.nanoTime());
            ran.countDown();
        }, 200);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(TimeUnit.NANOSECONDS.toMillis(ranAt.get() - start) >= 200);
    }
}
