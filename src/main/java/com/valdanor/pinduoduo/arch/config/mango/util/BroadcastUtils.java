/*
 * Registers receivers and sends broadcasts through the current Application context, logging and
 * swallowing every Exception so that callers never see a failure.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valdanor.core.c.b_2;

public class BroadcastUtils {

    private static final String TAG = "RemoteConfig.BroadcastUtils";

    public static void registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) {
        try {
            // From API 33 the RECEIVER_NOT_EXPORTED flag is passed, so other apps cannot deliver
            // broadcasts to the receiver; older releases use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PddActivityThread.currentApplication().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                PddActivityThread.currentApplication().registerReceiver(broadcastReceiver, filter);
            }
        } catch (Exception exception) {
            b_2.e(TAG, "registerBroadcast exception: ", exception);
        }
    }

    public static void sendBroadcast(Intent intent) {
        try {
            PddActivityThread.currentApplication().sendBroadcast(intent);
        } catch (Exception e) {
            b_2.e(TAG, "send broadcast exception: ", e);
        }
    }


}
