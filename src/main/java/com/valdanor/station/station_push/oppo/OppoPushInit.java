/*
 * Registers with the Heytap push SDK using the app key and secret, forwards the register ID given
 * to onRegister to PushController.reportToken, and then creates a default notification channel.
 * Every other callback only logs. fetchRegisterId is a second route that reads the SDK's current
 * register ID and reports it directly.
 */
package com.valdanor.station.station_push.oppo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.station_push.PushController;

public class OppoPushInit {
    public static void initPush(final Context context) {
        HeytapPushManager.init(context, true);
        HeytapPushManager.register(context, "YOUR_OPPO_APP_KEY",
            "YOUR_OPPO_APP_SECRET", new ICallBackResultService() {
                @Override
                public void onRegister(int responseCode, String registerID) {
                    // Only this callback feeds PushController; every other callback below just
                    // writes to PLog.
                    PushController.reportToken(registerID, context);
                }

                @Override
                public void onUnRegister(int responseCode) {
                    PLog.i("OppoInitTask", "onUnRegister i=%s", responseCode);
                }

                @Override
                public void onGetPushStatus(int responseCode, int status) {
                    PLog.i("OppoInitTask", "onUnRegister i=%s,i1=%s", responseCode, status);
                }

                @Override
                public void onGetNotificationStatus(int responseCode, int status) {
                    PLog.i("OppoInitTask", "onUnRegister i=%s,i1=%s", responseCode, status);
                }

                @Override
                public void onError(int responseCode, String message) {
                    PLog.i("OppoInitTask", "onError i=%s,s=%s", responseCode, message);
                }

                @Override
                public void onSetPushTime(int responseCode, String s) {
                    PLog.i("OppoInitTask", "onRegister i=%s,s=%s", responseCode, s);
                }
            });
        // Runs as soon as register returns, without waiting for onRegister.
        createNotificationChannel(context);
    }

    /**
     * Passes whatever getRegisterID returns to PushController with no empty check, unlike the
     * Huawei path, which drops empty tokens.
     */
    public static void fetchRegisterId(Context context) {
        String registerId = HeytapPushManager.getRegisterID();
        PLog.i("OppoInitTask", "action registerId:" + registerId);
        PushController.reportToken(registerId, context);
    }

    private static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) NullSafeOps.safeGetSystemService(context, Context.NOTIFICATION_SERVICE);
        // Returns quietly when NullSafeOps yields no NotificationManager, so initPush still
        // completes, just without a channel.
        if (notificationManager == null) {
            return;
        }
        // Notification channels exist only from Android 8.0 (API 26); on older versions nothing is
        // created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same string serves as both channel ID and visible name. Creating a channel whose
            // ID already exists does not add a second one, so repeated initPush calls do not add
            // channels.
            String id = "notification";
            String name = "notification";
            //创建通道实例
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            //将小红点显示在通道上
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
