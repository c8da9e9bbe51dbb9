package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import com.valdanor.pdd_av_foundation.pddplayerkit.event2.PlayerListener;

/**
 * 状态监听器接口
 * 继承自 PlayerListener，提供播放器状态获取功能
 */
public interface StateListener extends PlayerListener {
    /**
     * 获取当前播放器状态
     * @return 播放器状态
     */
    int getState();
}
