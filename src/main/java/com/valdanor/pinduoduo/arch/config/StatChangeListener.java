/*
 * Callback interface receiving a config key together with its new stat string.
 */
package com.valdanor.pinduoduo.arch.config;

/**
 * stat变更时的监听
 */
public interface StatChangeListener {
    void onConfigStatChange(String key, String iStat);
}
