package com.bumptech.glide.load.engine.disk.impl;

/**
 * 磁盘缓存类型
 */
public enum CacheType {
    /**
     * 适用于各种情况下的通用缓存，不包括其他几种类型
     */
    DEFAULT,
    /**
     * 适用于动态相关图片
     */
    SOCIAL,
    /**
     * 适用于聊天图片，缓存键以 groupId 为前缀
     */
    CHAT,
    /**
     * 保存在应用的文件目录下
     */
    PERMANENT,
    /**
     * 相册相关图片
     */
    ALBUM,
    /**
     * 活动相关图片
     */
    ACTIVITY,
}
