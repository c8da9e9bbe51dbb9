/*
 * Holds one plugin's settings: a component name, a start type, a minimum version, a permission
 * string, a gray key, an optional list of event-publishing permissions and key-value storage
 * limits. Only storage gets a lazy default, built by synchronized accessors. Every other reference
 * field stays null until its setter runs, and the int fields start at 0.
 */
package com.valdanor.almighty.bean;

import java.util.List;

/**
 * 配置项：Plugin 配置
 */
public class ContainerPluginConfig {

    /**
     * Storage limits: the defaults are 1024 for a single item and 10240 (1024 * 10) in total, so
     * ten items of full size reach the default total.
     */
    public static class Storage {
        /**
         * 最大单条数据
         */
        private int maxItemSize = 1024;
        /**
         * 最大总容量
         */
        private int maxTotalSize = 1024 * 10;

        public int getMaxItemSize() {
            return maxItemSize;
        }

        public void setMaxItemSize(int maxItemSize) {
            this.maxItemSize = maxItemSize;
        }

        public int getMaxTotalSize() {
            return maxTotalSize;
        }

        public void setMaxTotalSize(int maxTotalSize) {
            this.maxTotalSize = maxTotalSize;
        }

        @Override
        public String toString() {
            return "Storage{" +
                    "maxItemSize=" + maxItemSize +
                    ", maxTotalSize=" + maxTotalSize +
                    '}';
        }
    }

    /**
     * Wraps the permission list for publishing events, which stays null until set. The class name
     * is lowercase and matches the name of the outer field that holds it.
     */
    public static class publishEvent {
        private List<String> permission;

        public List<String> getPermission() {
            return permission;
        }

        public void setPermission(List<String> permission) {
            this.permission = permission;
        }

        @Override
        public String toString() {
            return "publishEvent{" +
                    "permission=" + permission +
                    '}';
        }
    }

    /**
     * Plugin 名称
     */
    private String component;
    /**
     * Plugin 类型
     */
    private int startType;
    /**
     * 最小版本
     */
    private int minVersion;
    /**
     * Plugin 访问 Almighty 权限。
     */
    private String permission;
    /**
     * 事件限制
     */
    private publishEvent publishEvent;
    /**
     * Key Value 存储限制设置
     */
    private Storage storage;
    /**
     * 灰度开关 key
     */
    private String grayKey;

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public int getStartType() {
        return startType;
    }

    public void setStartType(int startType) {
        this.startType = startType;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * Returns null until setPublishEvent runs, unlike getStorage, which never returns null.
     */
    public publishEvent getPublishEvent() {
        return publishEvent;
    }

    public void setPublishEvent(publishEvent publishEvent) {
        this.publishEvent = publishEvent;
    }

    /**
     * Creates a default Storage on first access under the object's lock. A null stored through
     * setStorage is replaced by a fresh default on the next call.
     */
    public synchronized Storage getStorage() {
        if (storage == null) {
            storage = new Storage();
        }

        return storage;
    }

    public synchronized void setStorage(Storage storage) {
        this.storage = storage;
    }

    public String getGrayKey() {
        return grayKey;
    }

    public void setGrayKey(String grayKey) {
        this.grayKey = grayKey;
    }

    /**
     * Leaves out grayKey and reads storage directly, so printing never creates a default Storage.
     */
    @Override
    public String toString() {
        return "ContainerPluginConfig{" +
                "component='" + component + '\'' +
                ", startType=" + startType +
                ", minVersion=" + minVersion +
                ", permission='" + permission + '\'' +
                ", publishEvent=" + publishEvent +
                ", storage=" + storage +
                '}';
    }
}
