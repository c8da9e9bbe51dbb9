/*
 * On Android O and later, uses reflection to swap the static sFinishers and sWork lists of
 * android.app.QueuedWork for proxy lists, so callers that read them see empty lists. The finishers
 * proxy reports empty and polls null, but still accepts adds and removes. The work proxy also
 * reports empty; instead of letting the caller run the pending tasks, it posts them to
 * QueuedWork's own handler looper. install takes effect at most once, and both swaps happen while
 * holding QueuedWork's sLock.
 */
package com.valdanor.pinduoduo.apm.avoid;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * Hook QueuedWork，避免卡在等待耗时任务
 **/
public class QueuedWorkHook {
    private static boolean initialized;
    private static Looper looper;
    private static Field workField;
    private static Object queuedWorkLock;

    public synchronized static void install() {
        if (initialized) {
            Log2.debug("Papm.Avoid.ANR", "has init, return.");
            return;
        }
        // Set before the version check and the try, so a skipped or failed install is never
        // retried.
        initialized = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log2.debug("Papm.Avoid.ANR", "os version < O, return.");
            return;
        }
        try {
            Class<?> kQueueWork = Class.forName("android.app.QueuedWork");
            Method getHandlerMethod = kQueueWork.getDeclaredMethod("getHandler");
            getHandlerMethod.setAccessible(true);
            Handler queuedWorkHandler = (Handler) getHandlerMethod.invoke(null);
            looper = queuedWorkHandler.getLooper();

            Field lockField = kQueueWork.getDeclaredField("sLock");
            lockField.setAccessible(true);
            queuedWorkLock = lockField.get(null);

            // Swapping under QueuedWork's own lock keeps the replacement from interleaving with
            // other code that synchronizes on that lock. The original list is wrapped, so
            // finishers already queued stay in it.
            synchronized (queuedWorkLock) {

                Field finishersField = kQueueWork.getDeclaredField("sFinishers");
                finishersField.setAccessible(true);
                LinkedList<Runnable> finishers = (LinkedList<Runnable>) finishersField.get(null);
                ProxyFinishersList<Runnable> newFinishers = new ProxyFinishersList<>(finishers);
                finishersField.set(null, newFinishers);
            }


            workField = kQueueWork.getDeclaredField("sWork");
            boolean hooked = proxyWorkField();
            if (hooked) {
                Log2.debug("Papm.Avoid.ANR", "proxy sWork success.");
            }
        } catch (Throwable th) {
            Log2.error("Papm.Avoid.ANR", "init fail.", th);
        }
    }

    /**
     * Returns true only when it replaced a plain list. It returns false when the field is missing,
     * the list is null or already a proxy, or reflection fails. Java monitors are reentrant, so
     * size() can call this from a thread that already holds sLock.
     */
    private static boolean proxyWorkField() {
        try {
            if (workField == null) {
                Log2.debug("Papm.Avoid.ANR", "proxy sWork sWork Field is null.");
                return false;
            }
            synchronized (queuedWorkLock) {
                workField.setAccessible(true);
                LinkedList<Runnable> work = (LinkedList<Runnable>) workField.get(null);
                // The instanceof check stops a proxy from being wrapped again when size()
                // re-installs it.
                if (work == null || work instanceof ProxyWorkList) {
                    return false;
                }
                ProxyWorkList<Runnable> newWork = new ProxyWorkList<>(work, looper);
                workField.set(null, newWork);
                return true;
            }
        } catch (Throwable th) {
            Log2.error("Papm.Avoid.ANR", "proxy sWork fail.", th);
        }
        return false;
    }

    /**
     * Its own LinkedList storage stays empty: add, clear, clone and size go to the delegate, while
     * any other inherited method sees the empty superclass list.
     */
    static class ProxyWorkList<T> extends LinkedList<T> {

        private final LinkedList<T> delegate;
        private final Handler handler;

        public ProxyWorkList(LinkedList<T> delegate, Looper looper) {
            this.delegate = delegate;
            this.handler = new Handler(looper);
        }

        private void postPendingWork() {
            if (NullSafeOps.safeLinkedListSize(delegate) == 0) {
                return;
            }
            // The snapshot is taken before the clear, so the posted task runs exactly the work
            // queued so far while new adds start in an empty delegate. Example: delegate [a, b]
            // becomes empty, and one post runs a then b on the looper thread.
            final LinkedList<T> pending = (LinkedList<T>) delegate.clone();

            delegate.clear();
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Runnable runnable : (LinkedList<Runnable>) pending) {
                        runnable.run();
                    }
                }
            });
        }

        @Override
        public boolean add(T t) {
            return delegate.add(t);
        }

        @Override
        public void clear() {
            delegate.clear();
        }

        @Override
        public Object clone() {
            // Below S the hand-off happens here and the caller gets an empty list, so it has
            // nothing to run. From S on, size() does the hand-off and clone returns a real copy.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                postPendingWork();
                return new LinkedList<T>();
            } else {
                return delegate.clone();
            }
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public int size() {
            // Example on S and later: with three pending tasks, the tasks are posted, the proxy is
            // re-checked, and 0 is returned. Below S the real count, 3, is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                postPendingWork();
                // re-install the proxy in case sWork has been replaced
                QueuedWorkHook.proxyWorkField();
                return 0;
            } else {
                return NullSafeOps.safeLinkedListSize(delegate);
            }
        }

    }

    static class ProxyFinishersList<T> extends LinkedList<T> {

        private final LinkedList<T> delegate;

        public ProxyFinishersList(LinkedList<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean add(T t) {
            return delegate.add(t);
        }

        /**
         * Returns null without removing anything, so a loop that polls until null stops at once.
         * Queued finishers stay in the delegate, where remove can still take them out.
         */
        @Override
        public T poll() {
            Log2.debug("Papm.Avoid.ANR", "ProxyFinishersList poll.");
            return null;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public boolean remove(Object t) {
            return delegate.remove(t);
        }

    }

}
