/*
 * Wraps broadcast registration and sending so that any Throwable is handed to VitaContext's error
 * reporter instead of propagating to the caller.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class BroadcastUtils {
    /**
     * 注册广播时，提供对异常的捕获，防止crash
     *
     * @param receiver      Receiver
     * @param intentFilter  IntentFilter
     */
    public static void registerReceiver(Context context,BroadcastReceiver receiver, IntentFilter intentFilter) {
        try {
            // On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so other
            // apps cannot send broadcasts to it. Older versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }
        } catch (Throwable e) {
            VitaContext.getErrorReporter().onCaughtThrowable(e);
        }
    }

    public static void sendBroadcast(Context context, Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Throwable throwable) {
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
        }
    }
}
