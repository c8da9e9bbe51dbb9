package com.valdanor.android_ui.tablayout;

/**
 * Marks a view as one of the app's tab bars.
 */
public interface ITabBar {
}
