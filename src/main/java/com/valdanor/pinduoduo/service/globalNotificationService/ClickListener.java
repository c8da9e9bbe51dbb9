package com.valdanor.pinduoduo.service.globalNotificationService;

/**
 * Told of a click on an in-app global notification, or of its animation's end. Nothing in this
 * app calls it, so it has no methods here.
 */
public interface ClickListener {
}
