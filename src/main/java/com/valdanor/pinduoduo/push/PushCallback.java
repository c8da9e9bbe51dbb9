package com.valdanor.pinduoduo.push;

/**
 * Told whether a push notification was shown.
 */
public interface PushCallback {

    void onResult(boolean shown);
}
