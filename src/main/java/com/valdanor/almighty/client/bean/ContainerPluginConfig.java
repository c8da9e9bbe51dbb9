/*
 * Holds one plugin's container settings: its package name, start type, minimum version, a
 * permission string, an optional publish-event permission list, storage size limits and a gray
 * key. Only the storage group is created lazily under the instance lock, so getStorage never
 * returns null. The publish-event group has no default and stays null until it is set. All other
 * fields are plain unsynchronized bean properties, and none is validated.
 */
package com.valdanor.almighty.client.bean;

import java.util.List;

public class ContainerPluginConfig {
    /**
     * Plugin包名
     */
    private String component;
    /**
     * 启动类型
     */
    private int startType;
    private int minVersion;
    private String permission;
    /**
     * The nested type is named publishEvent in lowercase, so the accessors below write it as
     * ContainerPluginConfig.publishEvent.
     */
    private publishEvent publishEvent;
    private Storage storage;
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
     * Unlike getStorage, this creates nothing, so it returns null until setPublishEvent has been
     * called.
     */
    public ContainerPluginConfig.publishEvent getPublishEvent() {
        return publishEvent;
    }

    public void setPublishEvent(ContainerPluginConfig.publishEvent publishEvent) {
        this.publishEvent = publishEvent;
    }

    /**
     * Synchronized lazy creation: concurrent first calls share one default Storage, and a null set
     * through setStorage is replaced by a new default on the next call.
     */
    synchronized public Storage getStorage() {
        if (storage == null) {
            storage = new Storage();
        }
        return storage;
    }

    synchronized public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public String getGrayKey() {
        return grayKey;
    }

    public void setGrayKey(String grayKey) {
        this.grayKey = grayKey;
    }

    @Override
    public String toString() {
        // Reads storage directly, so it prints null if getStorage has not been called yet.
        return "ContainerPluginConfig{" +
                "component='" + component + '\'' +
                ", startType=" + startType +
                ", minVersion=" + minVersion +
                ", permission='" + permission + '\'' +
                ", publishEvent=" + publishEvent +
                ", storage=" + storage +
                '}';
    }

    /**
     * Defaults are 1024 per item and 10 * 1024 = 10240 in total, so the total defaults to ten
     * times the per-item limit.
     */
    public static class Storage {
        private int maxItemSize = 1024;
        private int maxTotalSize = 10 * 1024;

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
     * Wraps a list of permission strings, which is distinct from the single permission string on
     * the outer class.
     */
    public static class publishEvent {
        private List<String> permission;

        public List<String> getPermission() {
            return permission;
        }

        /**
         * Stores the given list reference, so later changes the caller makes to that list show up
         * here.
         */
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
}
