/*
 * Hands a VMState's release runnable to the host's watchFinalize, along a path chosen by
 * LegoAbFlags.getVmWatchStrategy. Strategy 1 posts to the shared ThreadBiz.Lego handler, 2 runs
 * after a delay of 10, 3 waits for main-thread idle, and 4 hands it over at once. Any other value
 * does nothing, and every path ends in releaseVm. register separately watches a throwaway object
 * whose callback logs "gc execute".
 */
package com.valdanor.el.v8.core;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.MainIdleTask;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import xmg.mobilebase.lego.c_m2.VMState;

public class FinalizerWatchStrategy {
    /**
     * Set after the first register call, so later calls return early.
     */
    private static volatile boolean registered = false;

    public static void register() {
        if (registered) {
            return;
        }

        LegoDependency.getHost().watchFinalize(new Object(), () -> logGc());

        registered = true;
    }

    /**
     * A null vm is ignored. The flag is read on each call, so different VMs can take different
     * paths.
     */
    public static void watch(final VMState vm) {
        if (vm == null) {
            return;
        }

        int strategy = LegoAbFlags.getVmWatchStrategy();
        switch (strategy) {
        case 1:
            watchOnHandler(vm);
            break;
        case 2:
            watchOnDelay(vm);
            break;
        case 3:
            watchOnIdle(vm);
            break;
        case 4:
            releaseVm(vm);
            break;
        default:
        }
    }

    private static void watchOnHandler(final VMState vm) {
        HandlerBuilder
                .shareHandler(ThreadBiz.Lego)
                .post("FinalizerWatchStrategy#HandlerThread", () -> releaseOnHandler(vm));
    }

    private static void watchOnDelay(final VMState vm) {
        LegoHandler.runDelayedOnLego(() -> releaseDelayed(vm), 10);
    }

    private static void watchOnIdle(final VMState vm) {
        LegoHandler.runOnIdle(new MainIdleTask(ThreadBiz.Lego, "FinalizerWatcherStrategy#idleWatch") {
            @Override
            public boolean queueIdle() {
                releaseVm(vm);
                return false;
            }
        });
    }

    private static void releaseVm(VMState vm) {
        if (vm == null) {
            return;
        }

        // vmReleaseRunnable is typed as Object, so it is checked before the cast. A value that is
        // not a Runnable means nothing is handed to watchFinalize.
        Object target = vm.vmReleaseRunnable;
        if (target instanceof Runnable) {
            LegoDependency.getHost().watchFinalize(vm, (Runnable) target);
        }
    }

    private static void releaseDelayed(VMState vm) {
        releaseVm(vm);
    }

    private static void releaseOnHandler(VMState vm) {
        releaseVm(vm);
    }

    private static void logGc() {
        PLog.i("FinalizerWatchStrategy", "gc execute");
    }
}
