/*
 * Wraps receiver registration and broadcast sending so that any Throwable is passed to the Vita
 * error reporter instead of reaching the caller.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.station.biztools.utils.IntentSender;

public class ReceiverUtils {

    public static void registerReceiverSafely(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        try {
            // On Android 13 (API 33) and above, registration passes RECEIVER_NOT_EXPORTED so other
            // apps cannot deliver to this receiver. Earlier versions go through IntentSender with
            // the same extra arguments that sendBroadcastSafely uses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                IntentSender.registerReceiverSafe(context, receiver, intentFilter, "com.valdanor.pinduoduo.arch.vita.utils.b_0", "a");
             }
        } catch (Throwable e) {
                // Errors are reported but not rethrown, so the caller cannot tell whether
                // registration took effect.
                VitaContext.getErrorReporter().onCaughtThrowable(e);
        }
    }

    public static void sendBroadcastSafely(Context context, Intent intent) {
        try {
                // Sends through IntentSender with the same extra arguments as pre-API-33
                // registration.
                IntentSender.sendBroadcastSafe(context, intent, "com.valdanor.pinduoduo.arch.vita.utils.b_0", "a");
        } catch (Throwable e) {
                VitaContext.getErrorReporter().onCaughtThrowable(e);
        }
    }

}
