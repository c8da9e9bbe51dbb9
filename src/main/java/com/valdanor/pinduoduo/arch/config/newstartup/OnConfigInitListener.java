/*
 * Callback for the in-memory provider's init; ConfigInitializerV2 implements it.
 */
package com.valdanor.pinduoduo.arch.config.newstartup;

/**
 * @desc： 配置初始化回调
 */
public interface OnConfigInitListener {
    void onInit();
}
