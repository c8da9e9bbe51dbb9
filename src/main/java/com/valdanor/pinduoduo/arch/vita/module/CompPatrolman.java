package com.valdanor.pinduoduo.arch.vita.module;

/**
 * @description 全量巡检、本地 Component 子文件读写能力、生产/消费性能监控...
 */
public interface CompPatrolman {

    /**
     * 开始巡检任务
     */
    void startPatrol();
}
