/*
 * Holds shared timing and size settings as plain ints with defaults: a starter delay of 15000 ms,
 * a starter interval of 20000 ms, 3 start tries, a config timeout of 10000 ms, an onDestroy
 * timeout of 2000 ms, and a publish event length limit of 102400 (100 * 1024). None of the
 * accessors are synchronized.
 */
package com.valdanor.almighty.bean;

/**
 * 配置项：公共配置
 */
public class ContainerSharedConfig {

    /**
     * 启动延迟（ms）
     */
    private int starterDelay = 15 * 1000;
    /**
     * 启动间隔 (ms)
     */
    private int starterInterval = 20 * 1000;
    /**
     * 启动重试次数
     */
    private int starterTryCount = 3;
    /**
     * 配置读取超时（ms）
     */
    private int configTimeout = 10 * 1000;
    /**
     * Plugin onDestroy 超时时间（ms）
     */
    private int onDestroyTimeout = 2 * 1000;
    /**
     * Plugin 发送消息最大长度
     */
    private int publishEventMaxLength = 100 * 1024;

    /**
     * Every setter here accepts any int, including zero and negative values, and stores it
     * unchanged.
     */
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

    /**
     * There is no lower bound, so a try count of 0 or less is stored as given.
     */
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

    /**
     * Prints only four of the six settings; configTimeout and onDestroyTimeout are left out.
     */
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
