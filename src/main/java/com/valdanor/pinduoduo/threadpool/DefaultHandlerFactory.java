/*
 * Builds Android Handlers for a ThreadBiz, either on a Looper the caller passes in or on one
 * shared background HandlerThread. It also keeps one cached PddHandler per biz for the main looper
 * and one for that worker looper. The shared looper lives in the nested LooperHolder, which starts
 * its thread the first time the field is read. The cached handlers sit in concurrent maps, so
 * several threads can ask for the same biz at once.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.concurrent.ConcurrentHashMap;

class DefaultHandlerFactory implements HandlerFactory {
    /**
     * Per-biz cache filled by createWorkerHandler; this class never replaces or removes an entry.
     */
    static final ConcurrentHashMap<ThreadBiz, PddHandler> workerHandlers = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<ThreadBiz, PddHandler> mainHandlers = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<ThreadBiz, Handler> mainCompatHandlers = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<ThreadBiz, Handler> workerCompatHandlers = new ConcurrentHashMap<>();

    @Override
    public PddHandler createHandler(ThreadBiz biz, Looper looper,
                                    Handler.Callback callback,
                                    boolean trackable,
                                    PddHandler.HandlerOverride runnableOverride) {
        return new PddHandler(biz, looper, callback, trackable, runnableOverride);
    }

    @Override
    public PddHandler createHandlerWithCallback(ThreadBiz biz, Handler.Callback callback, boolean trackable, PddHandler.HandlerOverride handlerCallbackOverride) {
        // Bound to the shared HandlerThread's looper; the first read of LooperHolder.looper, here
        // or in another method, starts that thread.
        return new PddHandler(biz, LooperHolder.looper, callback, trackable, handlerCallbackOverride);
    }

    @Override
    public Handler createLooperNamedHandler(ThreadBiz biz, Looper looper, String owner, Handler.Callback controlled,
                                            boolean trackable,
                                            PddHandler.HandlerOverride runnableOverride) {
        return new PddHandler.CompatHandler(looper, controlled, trackable, runnableOverride);
    }

    @Override
    public Handler createNamedHandler(ThreadBiz biz, String logTag, Handler.Callback callback,
                                      boolean trackable,
                                      PddHandler.HandlerOverride runnableOverride) {
        return new PddHandler.CompatHandler(LooperHolder.looper, callback, trackable, runnableOverride);
    }

    @Override
    public PddHandler createMainHandler(ThreadBiz biz) {
        final PddHandler existed = NullSafeOps.get(mainHandlers, biz);
        // putIfAbsent keeps whichever handler was stored first when two threads race, and the
        // re-read returns that one, so every caller for a biz gets one instance; the loser's new
        // handler is dropped.
        if (existed == null) {
            mainHandlers.putIfAbsent(biz, new PddHandler(biz, Looper.getMainLooper()));
            return NullSafeOps.get(mainHandlers, biz);
        }
        return existed;
    }

    @Override
    public PddHandler createWorkerHandler(ThreadBiz biz) {
        final PddHandler existed = NullSafeOps.get(workerHandlers, biz);
        if (existed == null) {
            workerHandlers.putIfAbsent(biz, new PddHandler(biz, LooperHolder.looper));
            return NullSafeOps.get(workerHandlers, biz);
        }
        return existed;
    }

    static class LooperHolder {
        /**
         * The JVM runs this class's initializer once, on first use, and HandlerThread.getLooper
         * blocks until the started thread has prepared its Looper, so this field is set before
         * anyone can read it.
         */
        static final Looper looper = new HandlerThreadHolder().thread.getLooper();

        static class HandlerThreadHolder {
            final HandlerThread thread =
                    new HandlerThread(ThreadBiz.Reserved.getShortName() + "#HT");

            HandlerThreadHolder() {
                thread.start();
            }
        }
    }
}
