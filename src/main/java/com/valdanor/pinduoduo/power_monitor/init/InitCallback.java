/*
 * Receives whether initialization succeeded, with a short result message.
 */
package com.valdanor.pinduoduo.power_monitor.init;

public interface InitCallback {
    /**
     * 初始化结果回调
     */
    void onInitResult(boolean success, String msg);
}
