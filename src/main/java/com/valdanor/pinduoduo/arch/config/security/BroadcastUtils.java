package com.valdanor.pinduoduo.arch.config.security;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valdanor.core.log.Logger;
import com.valdanor.station.biztools.utils.IntentSender;

/**
 * Description: 广播发送及处理类
 */
public class BroadcastUtils {

    public static void registerReceiver2(BroadcastReceiver receiver, IntentFilter filter) {
        try {
            // From API 33 on, dynamic receivers must state whether they are exported. This one is
            // registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PddActivityThread.currentApplication().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                IntentSender.registerReceiverSafe(PddActivityThread.currentApplication(), receiver, filter, "com.valdanor.pinduoduo.arch.config.util.a_1", "a");
            }
        } catch (Exception e) {
            Logger.e("PinRC.BroadcastUtils", "registerBroadcast exception: ", e);
        }
    }

    /**
     * 发送广播
     *
     * @param intent intent
     */
    public static void sendBroadcast(Intent intent) {
        try {
            IntentSender.sendBroadcastSafe(PddActivityThread.currentApplication(), intent, "com.valdanor.pinduoduo.arch.config.util.a_1", "a");
        } catch (Exception e) {
            Logger.e("PinRC.BroadcastUtils", "send broadcast exception: ", e);
        }
    }

}
