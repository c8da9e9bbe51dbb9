package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;

/**
 * 事件监听器接口
 * 定义播放器事件处理功能
 */
public interface EventListener {
    /**
     * 事件回调
     * @param what 事件类型
     * @param extras 附加信息
     */
    void onEvent(int what, Bundle extras);

    /**
     * 错误事件回调
     * @param error 错误类型
     * @param extras 附加信息
     */
    void onErrorEvent(int error, Bundle extras);
}
