/*
 * Routes notification channel calls to a single cached implementation. If implClass is set and can
 * be instantiated, that instance is used for every later call; otherwise a default that calls
 * NotificationManager directly takes over.
 */
package com.valdanor.pinduoduo.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.valdanor.pinduoduo.reflect.Reflector;

public class NotificationApi {

    private static Class<NotificationChannelApi> implClass;
    private static NotificationChannelApi impl;

    public static void createChannel(NotificationManager manager, NotificationChannel channel, String caller) {
        getImpl().createChannel(manager, channel, caller);
    }

    public static boolean canCreateChannels(NotificationManager manager) {
        return getImpl().canCreateChannels(manager);
    }

    private static NotificationChannelApi getImpl() {
        // Once impl is set it is never replaced, so implClass is only consulted until the first
        // successful assignment.
        if (impl == null) {
            if (implClass != null) {
                try {
                    Reflector reflector = Reflector.of(implClass, "NotificationApiAdapter#getImpl");
                    impl = (NotificationChannelApi)reflector.newInstance();
                } catch (Exception ignore) {
                }
            }
            // Covers both a null implClass and a failed instantiation, whose exception is dropped
            // without logging. After the first call, impl is never null.
            if (impl == null) {
                impl = new DefaultNotificationApi();
            }
        }
        return impl;
    }

    private static class DefaultNotificationApi implements NotificationChannelApi {
        @Override
        public void createChannel(NotificationManager manager, NotificationChannel channel, String caller) {
            // The default ignores the caller label and passes the channel straight to the manager.
            manager.createNotificationChannel(channel);
        }

        @Override
        public boolean canCreateChannels(NotificationManager manager) {
            // The default answers false whatever the manager is.
            return false;
        }
    }
}
