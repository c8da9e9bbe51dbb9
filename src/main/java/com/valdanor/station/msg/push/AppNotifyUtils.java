/*
 * Turns a push message into a system notification. The message body is parsed from JSON into a
 * Message, whose toast part supplies the title, text, a jump scheme and an optional background
 * image. Nothing is shown if either part is missing, the context is null or no NotificationManager
 * is available. With a background, the notification is posted only after the image load finishes,
 * and a successful load adds a custom layout; without one it is posted at once. An impression
 * event is then reported when notifications are enabled and trace info exists.
 */
package com.valdanor.station.msg.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.target.ResourceTarget;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.msg.JumpProcessPageActivity;
import com.valdanor.station.msg.bean.Message;
import com.valdanor.station.station_push.PushController;
import com.valdanor.station.util.StationBaseUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppNotifyUtils {

    public static void showNotification(TitanPushMessage item, Context context) {
        final Message message = JsonUtil.fromJson(item.msgBody, Message.class);
        if (message == null) {
            return;
        }
        final Message.MessageToastDTO messageToastDTO = message.getMessageToast();
        if (messageToastDTO == null) {
            return;
        }

        if (context == null) {
            return;
        }
        final NotificationManager notificationManager = (NotificationManager) NullSafeOps.safeGetSystemService(context, Context.NOTIFICATION_SERVICE);
        // Every notification uses id 0, so each new one replaces the one already showing.
        final int notifyId = 0;
        if (notificationManager == null) {
            return;
        }
        // From Android O a channel is required, and its id must match the one given to the builder
        // below; creating an existing channel again does not add a second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String id = "notification";
            String name = "notification";
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent jumpIntent = new Intent(context, JumpProcessPageActivity.class);
        jumpIntent.putExtra("notification_jump_url", messageToastDTO.scheme_v2);
        jumpIntent.putExtra("track_info", JsonUtil.toJson(message.getTraceInfo()));
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, whose extras are overwritten by the latest message.
        PendingIntent intent = PendingIntent.getActivity(context, 0, jumpIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // 创建状态栏通知对象
        Notification notification = new NotificationCompat.Builder(context, "notification")
                .setContentTitle(messageToastDTO.title)
                .setContentText(messageToastDTO.content)
                .setSmallIcon(R.drawable.notify_logo)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .build();

        if (!TextUtils.isEmpty(messageToastDTO.background)) {
            final RemoteViews contentView = new RemoteViews(NullSafeOps.safeGetPackageName(context), R.layout.layout_notification);
            // The load is started on the UI thread and notify runs in the Glide callbacks, so a
            // failed load still shows the plain notification, and showNotification returns before
            // either callback happens.
            ConsumerUtil.acceptOnUiThread(messageToastDTO.background, s -> {
                GlideUtils.with(context).load(s).asBitmap().into(new ResourceTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Drawable drawable) {
                        Logger.i("onLoadFailed background:", messageToastDTO.background);
                        notificationManager.notify(notifyId, notification);
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap) {
                        Logger.i("onResourceReady", "");
                        // The custom layout with the background bitmap replaces the standard view
                        // only when the bitmap has arrived.
                        notification.contentView = contentView;
                        contentView.setImageViewBitmap(R.id.bg, bitmap);
                        notificationManager.notify(notifyId, notification);
                    }
                });
            });
        } else {
            notificationManager.notify(notifyId, notification);
        }
        //  应用内开启通知栏的埋点
        if (StationBaseUtils.areNotificationsEnabled(context)
                && message.getTraceInfo() != null) {
            try {
                // Trace info is serialized and parsed again into a flat string map, then tagged
                // type=impr. This depends only on notifications being enabled, not on the posting
                // above having finished, and a JSON error just logs and skips the report.
                HashMap<String, String> stringStringHashMap = JSONFormatUtils
                        .json2Map(new JSONObject(JsonUtil.toJson(message.getTraceInfo())));
                if (stringStringHashMap != null) {
                    NullSafeOps.safeHashMapPut(stringStringHashMap, "type", "impr");
                    PushController.reportPushEvent("app_push", stringStringHashMap);
                }
            } catch (JSONException e) {
                Logger.e("AppNotifyUtils", e);
            }
        }
    }
}
