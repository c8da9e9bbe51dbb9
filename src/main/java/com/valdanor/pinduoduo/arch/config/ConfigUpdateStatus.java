package com.valdanor.pinduoduo.arch.config;

/**
 * 当前Config的状态
 */
public enum ConfigUpdateStatus {
    /**
     * 从未检查过更新
     */
    UNKNOWN,
    /**
     * 已检查过更新，有新的版本
     */
    CHECKED_UPDATED,

    /**
     * 已检查过更新，没有新版本
     */
    CHECKED_NOT_UPDATED
}
