package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import com.valdanor.pdd_av_foundation.pddplayerkit.event2.PlayerListener;

/**
 * 播放器事件监听器接口
 * 继承自 PlayerListener，提供播放器事件处理功能
 */
public interface PlayerEventListener extends PlayerListener {
}
