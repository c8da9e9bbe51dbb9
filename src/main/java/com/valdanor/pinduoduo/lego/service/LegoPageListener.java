/*
 * Page callbacks in which only onReady and findView must be implemented; start, finish and failure
 * default to doing nothing.
 */
package com.valdanor.pinduoduo.lego.service;

import android.view.View;

public interface LegoPageListener {
    default void onStart() {
    }

    void onReady();

    default void onFinish() {
    }

    default void onFailed(int errCode, String errMessage) {
    }

    View findView(int viewId);
}
