/*
 * Shows the download notifications of the upgrade flow through a process-wide singleton: progress,
 * completed and failed. On Android O and later it first needs a notification channel, created once
 * and recorded in the ready flag. Each show method checks that flag first. If it is not set, the
 * method retries initialisation and drops that one update, so a notification appears only on a
 * later call. Notifications are keyed by the caller's id, so repeated calls with one id replace
 * each other.
 */
package com.valdanor.app_upgrade;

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

public class UpgradeNotifier {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object.
     */
    private static volatile UpgradeNotifier instance;
    /**
     * Assigned inside initChannel and used by every show method; it is only dereferenced after
     * ready is true.
     */
    private static NotificationManager manager = null;
    private final AtomicBoolean ready = new AtomicBoolean(false);

    private UpgradeNotifier() {
        initChannel();
    }

    public static UpgradeNotifier getInstance() {
        if (instance == null) {
            synchronized (UpgradeNotifier.class) {
                if (instance == null) {
                    instance = new UpgradeNotifier();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so concurrent retries from the show methods cannot create the channel twice. If
     * the system service is unavailable, it returns with ready still false and will be retried.
     */
    private synchronized void initChannel() {
        if (ready.get()) {
            Logger.i("Upgrade.IrisNotification", "Notification is ready, do not need init again.");
            return;
        }
        manager = (NotificationManager) NewBaseApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Before Android O channels do not exist, so having the manager is enough to be ready.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            ready.set(true);
            return;
        }
        if (NotificationApi.canCreateChannels(manager)) return;
        // Default importance, with vibration and sound turned off, so frequent progress updates
        // stay quiet.
        NotificationChannel channel = new NotificationChannel("IrisNotification", "其他", NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(false);
        channel.setSound(null, null);
        NotificationApi.createChannel(manager, channel, "com.valdanor.app_upgrade.IrisNotification");
        ready.set(true);
    }

    public void showProgress(String title, int notificationId, final long downloadedSize, final long totalSize) {
        if (!ready.get()) {
            Logger.i("Upgrade.IrisNotification", "notification not ready, try to init again.");
            initChannel();
            return;
        }
        // Rounds the percentage up to one decimal place. For 1234 of 10000 bytes: 0.1234 × 1000 =
        // 123.4, ceil gives 124, and 124 / 10 gives "12.4%".
        double progressPercent = Math.ceil(downloadedSize / (float) totalSize * 100 * 10) / 10;
        String text = progressPercent + "%";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(NewBaseApplication.getApplication(), "IrisNotification")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(notificationId)
                .setProgress((int) totalSize, (int) downloadedSize, false);
        // Reusing notificationId overwrites the previous progress notification of the same
        // download.
        manager.notify(notificationId, builder.build());
    }

    public void showCompleted(String title, int notificationId) {
        if (!ready.get()) {
            Logger.i("Upgrade.IrisNotification", "notification not ready, try to init again.");
            initChannel();
            return;
        }
        // Using notificationId as the request code keeps each download's PendingIntent separate.
        // FLAG_UPDATE_CURRENT refreshes an existing one with the same code.
        Intent i = new Intent("iris_notification");
        PendingIntent pendingIntent;
        // Android 12 (S) and later require an explicit mutability flag on PendingIntents, so
        // FLAG_IMMUTABLE is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(NewBaseApplication.getApplication(), notificationId, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(NewBaseApplication.getApplication(), notificationId, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Replaces the progress notification under the same id and removes itself when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(NewBaseApplication.getApplication(), "IrisNotification")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText("下载完成")
                .setOngoing(false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(notificationId, builder.build());
    }

    public void showFailed(String title, int notificationId, String text) {
        if (!ready.get()) {
            Logger.i("Upgrade.IrisNotification", "notification not ready, try to init again.");
            initChannel();
            return;
        }
        Intent i = new Intent("iris_notification");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(NewBaseApplication.getApplication(), notificationId, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(NewBaseApplication.getApplication(), notificationId, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Same structure as showCompleted, but the body text comes from the caller, such as a
        // localized failure message.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(NewBaseApplication.getApplication(), "IrisNotification")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(notificationId, builder.build());
    }
}
