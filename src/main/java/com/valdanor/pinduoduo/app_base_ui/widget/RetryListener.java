/*
 * Single no-argument callback that ErrorStateInflater passes on to the inflated error view.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

public interface RetryListener {
    void onRetry();
}
