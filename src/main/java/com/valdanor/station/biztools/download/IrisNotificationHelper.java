/*
 * Shows download notifications on one channel from a lazily built singleton. The constructor
 * creates the channel, and each show method first checks the initialized flag and calls
 * initChannel again while it is false. showProgress posts a percentage with a progress bar.
 * showCompleted and showResult post a dismissable final message whose tap sends an
 * "iris_notification" broadcast. Passing the same id to each replaces the earlier notification.
 */
package com.valdanor.station.biztools.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.notification.NotificationApi;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.concurrent.atomic.AtomicBoolean;

public class IrisNotificationHelper {

    /**
     * Written by initChannel; the show methods use it only after initialization has succeeded,
     * which requires it to be non-null.
     */
    private static NotificationManager notificationManager;
    /**
     * Set only once the channel is usable; the show methods skip or retry while it is false.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile IrisNotificationHelper instance;
    private IrisNotificationHelper() {
        initChannel();
    }

    /**
     * The lock is taken only while no instance exists, and the second check stops two threads from
     * each building one.
     */
    public static IrisNotificationHelper getInstance() {
        if (instance == null) {
            synchronized (IrisNotificationHelper.class) {
                if (instance == null) {
                    instance = new IrisNotificationHelper();
                }
            }
        }
        return instance;
    }


    /**
     * Leaves initialized false when there is no NotificationManager or when canCreateChannels is
     * true. Every show call then retries this method first.
     */
    private synchronized void initChannel() {
        final String tag = "Upgrade.IrisNotification";
        // The method is synchronized, so concurrent retries run one at a time and stop here once
        // one has succeeded.
        if(initialized.get()){
            Logger.i(tag, "Notification is ready, do not need init again.");
            return;
        }
        String channelId = "IrisNotification";
        String channelMsg = "其他";
        notificationManager = (NotificationManager) NewBaseApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Below Android O there are no channels, so having the manager is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            initialized.set(true);
            return;
        }
        if (NotificationApi.canCreateChannels(notificationManager)) {
            return;
        }
        // Default importance with vibration and sound turned off keeps download updates quiet.
        NotificationChannel notificationChannel =
                new NotificationChannel(channelId, channelMsg, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null,null);
        NotificationApi.createChannel(notificationManager, notificationChannel, "com.valdanor.app_upgrade.IrisNotification");
        initialized.set(true);
    }

    public void showProgress(String title, int notificationId,long currentSize,long totalSize){
        final String CHANNEL_ID = "IrisNotification";
        final String tag = "Upgrade.IrisNotification";
        // While not ready, this update is not shown, and a later call finds the channel if this
        // retry succeeds.
        if(!initialized.get()){
            Logger.i(tag, "notification not ready, try to init again.");
            initChannel();
            return;
        }
        // The percent is rounded up to one decimal: 1234 of 5000 gives 0.2468 × 1000 = 246.8, ceil
        // 247, divided by 10 is 24.7, shown as "24.7%".
        float precise = 10f;
        double percent = Math.ceil((float) currentSize / totalSize * 100 * precise) / 10.0;
        String content = percent+"%";
        // setProgress takes int values, so the sizes are cast; the total is the maximum and the
        // current size the progress.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(NewBaseApplication.getApplication(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download )
                .setContentTitle(title)
                .setContentText(content)
                .setNumber(notificationId)
                .setProgress((int)totalSize, (int)currentSize, false);
        notificationManager.notify(notificationId, builder.build());
    }

    public void showCompleted(String title, int notificationId){
        final String CHANNEL_ID = "IrisNotification";
        final String tag = "Upgrade.IrisNotification";
        // Unlike showProgress, this goes on to post the notification when the retry succeeds.
        if(!initialized.get()){
            Logger.i(tag, "notification not ready, try to init again.");
            initChannel();
            if(!initialized.get()){
                return;
            }
        }
        Intent intent = new Intent("iris_notification");
        PendingIntent pIntent;
        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
        // added there; FLAG_UPDATE_CURRENT reuses one PendingIntent per notification id.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getBroadcast(NewBaseApplication.getApplication(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pIntent = PendingIntent.getBroadcast(NewBaseApplication.getApplication(),notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Auto-cancel removes the notification when it is tapped, and it is not ongoing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(NewBaseApplication.getApplication(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText("下载完成")
                .setOngoing(false)
                .setContentIntent(pIntent)
                .setAutoCancel(true);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Same as showCompleted, but the given message becomes the text; the download task uses it for
     * failures.
     */
    public void showResult(String title, int notificationId,String errorMsg){
        final String CHANNEL_ID = "IrisNotification";
        final String tag = "Upgrade.IrisNotification";
        if(!initialized.get()){
            Logger.i(tag, "notification not ready, try to init again.");
            initChannel();
            if(!initialized.get()){
                return;
            }
        }
        Intent intent = new Intent("iris_notification");
        PendingIntent pIntent;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getBroadcast(NewBaseApplication.getApplication(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pIntent = PendingIntent.getBroadcast(NewBaseApplication.getApplication(),notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(NewBaseApplication.getApplication(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(errorMsg)
                .setAutoCancel(true)
                .setContentIntent(pIntent);
        notificationManager.notify(notificationId, builder.build());
    }
}
