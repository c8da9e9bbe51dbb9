/*
 * Moves the release of a VM's native memory off the calling thread, to either the shared Lego
 * handler or the compute task pool, chosen by an AB flag. Both paths record the caller's stack
 * trace as the last release tag and then call VMState.releaseNative with the leak flag.
 */
package xmg.mobilebase.lego.utils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import xmg.mobilebase.lego.c_m2.VMState;

public class VMReleaseHelper {
    /**
     * Holds the stack trace passed with the most recently run release; it is written from the
     * background task, not the caller.
     */
    public static volatile String lastReleaseTag;
    private static long lastSessionId = -1;

    /**
     * 异步释放Native内存
     */
    public static void releaseAsync(long sessionId, long nativePtr, String stackTrace) {
        PLog.i("LegoV8.VMReleaseHelper", "releaseVMPostThread sessionId is " + sessionId + " nativePtr is " + nativePtr);
        // A zero pointer is logged but nothing is posted.
        if (nativePtr == 0) return;

        // This flag is read when the release is requested, while the leak flag is read later, when
        // the task runs.
        if (LegoAbFlags.isOptComputeTask()) {
            HandlerBuilder.shareHandler(ThreadBiz.Lego)
                    .post("VMReleaseHelper#releaseVMPostThread", () -> {
                        releaseOnHandler(sessionId, nativePtr, stackTrace);
                    });
        } else {
            LegoHandler.runComputeTask(()-> releaseOnPool(sessionId, nativePtr, stackTrace));
        }

    }

    private static void releaseOnPool(long sessionId, long nativePtr, String stackTrace) {
        PLog.i("LegoV8.VMReleaseHelper", "releaseVMPostThread run release sessionId is " + sessionId + ", nativePtr is " + nativePtr);
        if (nativePtr != 0) {
            // The tag is set before the native release call, so it already names this release
            // while that call runs.
            lastReleaseTag = stackTrace;
            VMState.releaseNative(nativePtr, LegoAbFlags.isVmLeak());
        }
    }

    private static void releaseOnHandler(long sessionId, long nativePtr, String stackTrace) {
        PLog.i("LegoV8.VMReleaseHelper", "releaseVMPostThread run release sessionId is " + sessionId + ", nativePtr is " + nativePtr);
        if (nativePtr != 0) {
            lastReleaseTag = stackTrace;
            VMState.releaseNative(nativePtr, LegoAbFlags.isVmLeak());
        }
    }
}
