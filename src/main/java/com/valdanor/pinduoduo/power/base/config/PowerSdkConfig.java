/*
 * Holds the report flags, report codes, optional service hooks and channel that PowerSdk reads on
 * every call. The constructor is private, so instances come only from ConfigBuilder. The fields
 * are public, so services, the channel and the contribution settings are assigned directly on the
 * built object. build returns the builder's single instance rather than a copy, so builder calls
 * made after build still change that returned config.
 */
package com.valdanor.pinduoduo.power.base.config;

public class PowerSdkConfig {

    public boolean enableIntervalDataReport = false;
    public long intervalPmmCode = 0;

    public boolean enableContributionReport = false;
    public long contributionPmmCode = 0;

    public NetConfigService netConfigService;
    public CpuConfigService cpuConfigService;
    public OtherConfigService otherConfigService;
    public LiveStatusService liveStatusService;
    public String channel = "";

    /**
     * Private, so the only way to get an instance is new ConfigBuilder().build().
     */
    private PowerSdkConfig() {}

    public static class ConfigBuilder {

        final PowerSdkConfig config;
        public ConfigBuilder() {
            config = new PowerSdkConfig();
        }

        /**
         * Turns on interval reporting and stores the code in one step. For example,
         * setIntervalPmmCode(10) leaves the flag true and the code 10.
         */
        public ConfigBuilder setIntervalPmmCode(long pmm) {
            config.enableIntervalDataReport = true;
            config.intervalPmmCode = pmm;
            return this;
        }

        public PowerSdkConfig build() {
            return config;
        }
    }

    /**
     * Lists every field except channel. Services appear through their own toString, or as "null".
     */
    @Override
    public String toString() {
        return "PowerSdkConfig{" +
                "enableIntervalDataReport=" + enableIntervalDataReport +
                ", intervalPmmCode=" + intervalPmmCode +
                ", enableContributionReport=" + enableContributionReport +
                ", contributionPmmCode=" + contributionPmmCode +
                ", netConfigService=" + netConfigService +
                ", cpuConfigService=" + cpuConfigService +
                ", otherConfigService=" + otherConfigService +
                ", liveStatusService=" + liveStatusService +
                '}';
    }
}
