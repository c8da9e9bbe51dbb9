/*
 * Registers receivers and sends broadcasts on the current application context, logging and
 * swallowing any exception rather than passing it to the caller.
 */
package com.valdanor.pinduoduo.arch.config.util;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valdanor.core.log.Logger;

public class BroadcastUtils {
    private static final String TAG = "Apollo.BroadcastUtils";

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        try {
            // From API 33 on, registration passes RECEIVER_NOT_EXPORTED so other apps cannot
            // deliver to the receiver; older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PddActivityThread.currentApplication().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // 注册广播
                PddActivityThread.currentApplication().registerReceiver(receiver, filter);
            }
        } catch (Exception exception) {
            Logger.error(TAG, "registerBroadcast exception: ", exception);
        }
    }

    /**
     * Failures are only logged, so the caller cannot tell whether the broadcast was sent.
     */
    public static void sendBroadcast(Intent intent) {
        try {
            // 发送广播
            PddActivityThread.currentApplication().sendBroadcast(intent);
        } catch (Exception exception) {
            Logger.error(TAG, "send broadcast exception: ", exception);
        }
    }
}
