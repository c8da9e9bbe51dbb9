/*
 * Callback interface receiving a config key together with its new cvv string.
 */
package com.valdanor.pinduoduo.arch.config;

/**
 * cvv变更时的监听
 */
public interface CvvChangeListener {
    void onConfigCvvChange(String key, String cvv);
}
