package com.valdanor.pinduoduo.power_monitor.data;

/**
 * 上报场景主基类，每个场景可继承进行扩展
 */
public class BaseData {
    /**
     * 当前数据有效性
     */
    public boolean enabled = false;
}
