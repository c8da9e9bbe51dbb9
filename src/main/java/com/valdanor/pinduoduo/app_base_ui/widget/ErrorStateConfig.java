/*
 * Declares the setters an error-state holder accepts: an attach hook, hint text, retry listener
 * and hint drawable resource id.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;

interface ErrorStateConfig {
    void onAttach(Context context);
    void setHint(String hint);
    void setOnRetryListener(RetryListener retryListener);
    void setHintDrawableResource(int resource);
}
