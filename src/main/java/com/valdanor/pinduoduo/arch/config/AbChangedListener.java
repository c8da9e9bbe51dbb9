package com.valdanor.pinduoduo.arch.config;

/**
 * AB改变监听
 */
public interface AbChangedListener {
    /**
     * ab改变
     */
    void onAbChanged();
}
