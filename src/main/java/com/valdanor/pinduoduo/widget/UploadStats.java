package com.valdanor.pinduoduo.widget;

/**
 * Told when a count-down spike reaches its deadline.
 */
public interface UploadStats {
    void onSpikeEnd();
}
