package com.valdanor.pdd_av_foundation.playcontrol.manager;

import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;

/**
 * 做了两件事：1、判断是否需要重试；2、执行重试
 */
public interface PlayRetryHandler {
    /**
     * 是否重试播放流程
     * @param model 播放数据模型
     * @return 为true，则为满足重试条件，已执行对应的重试操作；为false，则不满足重试条件
     */
    boolean retry(PlayDataHandler model);
}
