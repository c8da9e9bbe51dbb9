/*
 * Callback interface receiving a config key with its previous and new string values.
 */
package com.valdanor.pinduoduo.arch.config;

/**
 * 配置项变更时的监听器
 */
public interface ConfigChangeListener {
    void onConfigChange(String key, String oldVal, String newVal);
}
