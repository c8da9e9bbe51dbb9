/*
 * Static entry points for scheduling work. Every method that takes a task returns without effect
 * for a null task; otherwise it forwards the task, with a fixed trace name, to the host from
 * LegoDependency. The main-thread methods instead use one PddHandler built once at class load.
 * runOnMain runs the task inline when already on the main looper, while postOnMain and
 * postDelayOnMain always hand it to that handler.
 */
package com.valdanor.pinduoduo.lego;

import android.os.Looper;
import android.os.MessageQueue;

import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class LegoHandler {

    /**
     * Created during class initialization, so every main-thread post in this class shares the same
     * handler built by createLegoHandler.
     */
    private static final PddHandler mainHandler = createLegoHandler();

    public static void runOnLego(Runnable legoTask) {
        if (legoTask != null) {
            LegoDependency.getHost().runOnUiThread("LegoHandler#invokeOnLego", legoTask);
        }
    }

    public static void runDelayedOnLego(Runnable legoTask, long delayMillis) {
        if (legoTask != null) {
            LegoDependency.getHost().runOnUiThreadDelayed("LegoHandler#invokeDelayTask", legoTask, delayMillis);
        }
    }

    public static void runComputeTask(Runnable legoTask) {
        if (legoTask != null) {
            LegoDependency.getHost().runCompute("LegoHandler#computeTask", legoTask);
        }
    }

    public static void runSingleTask(Runnable legoTask) {
        if (legoTask != null) {
            LegoDependency.getHost().runSingle("LegoHandler#singleTask", legoTask);
        }
    }

    /**
     * The idle handler is registered through the host rather than directly on a MessageQueue.
     */
    public static void runOnIdle(MessageQueue.IdleHandler legoIdleTask) {
        if (legoIdleTask != null) {
            LegoDependency.getHost().addIdleHandler("LegoHandler#idleTask", legoIdleTask);
        }
    }

    public static void runOnMain(Runnable mainTask) {
        if (mainTask == null) {
            return;
        }

        // Looper.myLooper() is null on a thread without a looper, which never equals the main
        // looper, so such threads fall through to posting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Runs synchronously, so the caller sees its effects before runOnMain returns.
            mainTask.run();
        } else {
            mainHandler.post("LegoHandler#invokeOnMain", mainTask);
        }
    }

    /**
     * Unlike runOnMain, this never runs the task inline; it always goes to mainHandler, even when
     * called from the main thread.
     */
    public static void postOnMain(Runnable mainTask) {
        if (mainTask == null) {
            return;
        }
        mainHandler.post("LegoHandler#postOnMain", mainTask);
    }

    /**
     * traceId is forwarded together with the fixed trace name; a null task returns before either
     * is used.
     */
    public static void postDelayOnMain(String traceId, Runnable mainTask, long delayMillis) {
        if (mainTask == null) {
            return;
        }
        mainHandler.postDelayed("LegoHandler#postDelayOnMain", traceId, mainTask, delayMillis);
    }

    public static PddHandler createLegoHandler() {
        return ThreadPool.getInstance().newMainHandler(ThreadBiz.Lego);
    }

    /**
     * Builds a separate handler for the same ThreadBiz.Lego business with a caller-supplied
     * callback override; it does not replace mainHandler.
     */
    public static PddHandler createLegoHandlerWith(PddHandler.HandlerCallbackOverride overrider) {
        return ThreadPool.getInstance().newMainHandler(ThreadBiz.Lego, overrider);
    }
}
