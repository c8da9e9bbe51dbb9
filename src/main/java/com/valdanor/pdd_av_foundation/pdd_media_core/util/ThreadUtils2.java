/*
 * Runs work on a PddHandler's looper thread. The invoke and run variants block the caller until
 * the work finishes or a timeout passes, and rethrow the task's exception wrapped in a
 * RuntimeException. The file also posts a Runnable with a what code, obtains a sub-business
 * HandlerThread from the thread pool, and formats a thread's stack to report its top frame.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils2 {

    public static <V> V invokeAtFrontWithTimeout(PddHandler handler, final Callable<V> callable,long timeout,TimeUnit timeUnit) {
        Looper looper = handler.getLooper();
        // On the handler's own thread, posting and then waiting would block the only thread that
        // could run the task, so the task runs inline.
        if (looper.getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                // Checked and unchecked exceptions alike come back wrapped, the same as on the
                // posted path.
                throw new RuntimeException(e);
            }
        }
        // These holders let the anonymous Runnable hand back a value or an error through final
        // references, and the latch releases the caller once the task ends.
        final Result<V> result = new Result<>();
        final ErrorHolder errorHolder = new ErrorHolder();
        final CountDownLatch latch = new CountDownLatch(1);
        String name = "ThreadUtils#invokeAtFrontUninterruptiblyWithTimeout";
        boolean posted = handler.post(name, new Runnable() {
            @Override
            public void run() {
                try {
                    result.value = callable.call();
                } catch (Exception e) {
                    errorHolder.error = e;
                } finally {
                    // countDown sits in finally so the caller wakes even when the callable throws.
                    latch.countDown();
                }
            }
        });
        // A rejected post means the task will not run, so waiting on the latch would hang.
        if (!posted) {
            throw new RuntimeException("handler thread is not running");
        }
        try {
            // A timeout of zero or less means waiting with no limit; invokeAtFront relies on this
            // by passing 0.
            if (timeout <= 0) {
                latch.await();
            } else {
                boolean success = latch.await(timeout, timeUnit);
                // A timeout is only logged. The method goes on to return result.value as it
                // stands, which is null if the task has not set it yet, and the task may still run
                // later.
                if (!success) {
                    Logger.w("ThreadUtils", "tryInvokeAtFrontUninterruptibly timeout");
                }
            }
        } catch (InterruptedException e) {
            // The interrupt is logged and the interrupt flag is restored. The
            // method goes on to return whatever result exists so far.
            Logger.e("ThreadUtils", e);
            Thread.currentThread().interrupt();
        }
        // An exception from the task is rethrown here, wrapped, only after the wait ends.
        if (errorHolder.error != null) {
            throw new RuntimeException(errorHolder.error);
        }
        return result.value;
    }

    public static <V> V invokeAtFront(PddHandler backgroundhandler, final Callable<V> callable) {
        return invokeAtFrontWithTimeout(backgroundhandler, callable, 0, TimeUnit.MILLISECONDS);
    }

    public static void runAtFrontWithTimeout(PddHandler backgroundhandler, final Runnable runnable,
                                             long timeout, TimeUnit timeUnit) {
        // The Callable wrapper returns null, so only the wait and any wrapped exception reach the
        // caller.
        ThreadUtils2.invokeAtFrontWithTimeout(backgroundhandler, new Callable<Void>() {
            @Override
            public Void call() {
                runnable.run();
                return null;
            }
        }, timeout, timeUnit);
    }

    public static void postWithWhat(PddHandler pddHandler, Runnable runnable, int what) {
        Message msg = pddHandler.obtainMessage("ThreadUtils#post",runnable);
        msg.what = what;
        pddHandler.sendMessage("ThreadUtils#post",msg);
    }

    /**
     * 创建一个独立的播控Thread
     */
    public static HandlerThread createSubBizThread(SubThreadBiz bizName) {
        return ThreadPool.getInstance().createSubBizHandlerThread(bizName);
    }

    /**
     * Builds the text of the whole stack but logs it only when verbose is true, and returns just
     * the top frame. A null thread or an empty stack gives an empty string; Thread.getStackTrace
     * returns an empty stack for a thread that has not started or has ended.
     */
    public static String getTopFrame(Thread thread, boolean verbose) {
        String threadTopFrame = "";
        if (thread != null) {
            StringBuilder sb = new StringBuilder();
            StackTraceElement[] stackTraceElements = thread.getStackTrace();
            for (StackTraceElement element : stackTraceElements) {
                sb.append("\t").append(element);
            }
            if (verbose) {
                Logger.i("ThreadUtils", "thread stack:" + sb);
            }
            if (stackTraceElements.length > 0 && stackTraceElements[0] != null) {
                threadTopFrame = stackTraceElements[0].toString();
            }
        }
        return threadTopFrame;
    }

    private static class ErrorHolder {
        Exception error;
    }

    private static class Result<V> {
        public V value;
    }
}
