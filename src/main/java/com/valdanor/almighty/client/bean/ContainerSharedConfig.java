/*
 * Holds container-wide defaults in two groups: starter settings (delay 15 * 1000, interval 20 *
 * 1000, retry count 3 and config timeout 10 * 1000) and runtime settings (the plugin destroy
 * timeout and the event length cap). It is a plain unsynchronized bean with no validation, so zero
 * or negative values are stored as given.
 */
package com.valdanor.almighty.client.bean;

/**
 * 容器配置
 * 包含启动器参数
 */
public class ContainerSharedConfig {

    //--------------------------starter config start------------------------------
    private int starterDelay = 15 * 1000;
    /**
     * Default 20 * 1000 = 20000.
     */
    private int starterInterval = 20 * 1000;
    private int starterTryCount = 3; // plugin启动重试次数
    /**
     * Default 10 * 1000 = 10000.
     */
    private int configTimeout = 10 * 1000;
    //--------------------------starter config end------------------------------


    //--------------------------runtime config start------------------------------

    private int onDestroyTimeout = 2000; // plugin 卸载超时时间
    /**
     * 100 * 1024 = 102400.
     */
    private int publishEventMaxLength = 100 * 1024;//event最大长度100KB

    //--------------------------runtime config end------------------------------

    public int getStarterDelay() {
        return starterDelay;
    }

    public void setStarterDelay(int starterDelay) {
        this.starterDelay = starterDelay;
    }

    public int getStarterInterval() {
        return starterInterval;
    }

    public void setStarterInterval(int starterInterval) {
        this.starterInterval = starterInterval;
    }

    public int getStarterTryCount() {
        return starterTryCount;
    }

    public void setStarterTryCount(int starterTryCount) {
        this.starterTryCount = starterTryCount;
    }

    public int getConfigTimeout() {
        return configTimeout;
    }

    public void setConfigTimeout(int configTimeout) {
        this.configTimeout = configTimeout;
    }

    public int getOnDestroyTimeout() {
        return onDestroyTimeout;
    }

    public void setOnDestroyTimeout(int onDestroyTimeout) {
        this.onDestroyTimeout = onDestroyTimeout;
    }

    public int getPublishEventMaxLength() {
        return publishEventMaxLength;
    }

    public void setPublishEventMaxLength(int publishEventMaxLength) {
        this.publishEventMaxLength = publishEventMaxLength;
    }

    @Override
    public String toString() {
        return "ContainerSharedConfig{" +
                "starterDelay=" + starterDelay +
                ", starterInterval=" + starterInterval +
                ", starterTryCount=" + starterTryCount +
                ", publishEventMaxLength=" + publishEventMaxLength +
                '}';
    }
}
