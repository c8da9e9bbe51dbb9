package com.valdanor.android_ui.tablayout;

/**
 * Told when a tab bar's tabs have been replaced.
 */
public interface OnTabBarDataChangeListener {
    void onDataChanged();
}
