package com.valdanor.pinduoduo.notification;

/**
 * The settings of in-app global notifications (IGlobalNotificationService.getNotificationConfig).
 * This app reads none of its fields.
 */
public class NotificationConfig {
}
