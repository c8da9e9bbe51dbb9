package com.valdanor.pdd_av_foundation.pddplayerkit.session;

/**
 * 监听器注册表接口
 * 定义播放器事件监听器的注册和管理功能
 */
public interface ListenerRegistry {
    /**
     * 注册监听器
     * @param name 监听器名称
     * @param listener 监听器实例
     */
    void register(String name, PlayerEventListener listener);

    /**
     * 检查是否包含指定监听器
     * @param name 监听器名称
     * @return 是否包含
     */
    boolean contains(String name);

    /**
     * 释放所有监听器
     */
    void releaseAll();
}
