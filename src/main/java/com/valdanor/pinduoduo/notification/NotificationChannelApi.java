/*
 * Creates a notification channel for a named caller and reports whether a manager can create
 * channels.
 */
package com.valdanor.pinduoduo.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public interface NotificationChannelApi {

    void createChannel(NotificationManager manager, NotificationChannel channel, String caller);
    boolean canCreateChannels(NotificationManager manager);
}
