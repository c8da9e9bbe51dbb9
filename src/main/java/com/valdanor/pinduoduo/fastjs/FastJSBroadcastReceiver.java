/*
 * Runs FastJS initialization when any broadcast arrives, then either sends an in-app "kernel init
 * complete" broadcast at once or defers it by setting FastJSInitState.broadcastPending. Work
 * leaves onReceive through TrackedExecutor. The public static sendKernelInitBroadcast does the
 * actual send and stamps lastSendTime.
 */
package com.valdanor.pinduoduo.fastjs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.fastjs.utils.TrackedExecutor;
import com.valdanor.pinduoduo.fastjs.utils.WebKernelState;

public class FastJSBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set from SystemClock.elapsedRealtime at each send, so it counts milliseconds since boot, not
     * wall-clock time.
     */
    public static long lastSendTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("Web.FastJSBroadcastReceiver", "onReceive, start init, action: %s", intent.getAction());
        // The label string names this task for TrackedExecutor; init and dispatch run there, not
        // inline in onReceive.
        TrackedExecutor.run("FastJSBroadcastReceiver#onReceive", () -> dispatchInitResult(context));
    }

    private static void dispatchInitResult(final Context context) {
        boolean result = FastJSInitState.ensureInitialized(context);
        Logger.info("Web.FastJSBroadcastReceiver", "onReceive, init complete, result: %b", result);
        // The broadcast goes out at once when the flag is off, init failed, the kernel is already
        // ready, or one is already pending; it is deferred only when all four conditions allow it.
        if (!RemoteConfig.instance().isFlowControl(
                "ab_send_broadcast_after_webview_kernel_init", false)
                || !result
                || WebKernelState.isKernelReady()
                || FastJSInitState.isBroadcastPending()) {
            sendKernelInitBroadcast(context);
        } else {
            // 暂不发送广播，标记为待发送
            FastJSInitState.broadcastPending = true;
        }
    }

    public static void sendKernelInitBroadcast(Context context) {
        // Stamped before the intent is built and sent.
        lastSendTime = SystemClock.elapsedRealtime();
        // 使用 setPackage 将广播限定在本应用内
        Intent intent = new Intent("com.valdanor.pinduoduo.uno.WEBVIEW_KERNEL_INIT_COMPLETE");
        intent.setPackage(SafeCalls.getPackageName(context));
        SafeActivityManager.sendBroadcast(context, intent);
        Logger.info("Web.FastJSBroadcastReceiver", "sendBroadcast");
    }
}
