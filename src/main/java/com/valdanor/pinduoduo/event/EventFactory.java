package com.valdanor.pinduoduo.event;

import com.valdanor.pinduoduo.event.init.EventInitConfig;

/**
 * Instantiated by reflection, so implementations need a public no-arg constructor.
 */
public interface EventFactory {
    /**
     * 创建处理器
     */
    EventInitConfig createHandler();
}
