/*
 * Carries the app, device and session attributes of a power report. Callers chain setters on
 * Builder, each of which stores one value and returns the same builder. They then call build,
 * which hands the builder to the constructor to copy every field into final ones. Any attribute
 * never set keeps the Java default: null for strings, 0 for numbers and false for flags. Every
 * field is final and is either a primitive or a String, so a built object cannot change.
 */
package com.valdanor.pinduoduo.power_monitor.frame;

public class PowerFrameExtraInfo {

    /**
     * Collects values until build; its fields are plain and unsynchronized, so one thread should
     * fill it and build from it.
     */
    public static class Builder {
        private String eventType;
        private String type;
        private int category;
        private String bundleId;
        private String channel;
        private String userId;
        private String appVersion;
        private String buildNo;
        private String bizSide;
        private int appId;
        /**
         * Defaults to false, so a report built without setForeground reads as background.
         */
        private boolean isForeground;
        private long internalNo;
        private String deviceId;
        private String osVer;
        private String rom;
        private String platform;
        private String brand;
        private String manufacture;
        private String model;
        private long freeMemory;
        private long memorySize;
        private long freeStorageSize;
        private String androidId;
        private String cpuArch;
        private boolean rootFlag;
        private String ip;
        private String ua;
        private long reportTime;
        private String processName;

        /**
         * Every setter follows this pattern of assigning and then returning this, so a chain like
         * new Builder().setEventType(e).setCategory(2).build() reads as one expression.
         */
        public Builder setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setCategory(int category) {
            this.category = category;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setBuildNo(String buildNo) {
            this.buildNo = buildNo;
            return this;
        }

        public Builder setAppId(int appId) {
            this.appId = appId;
            return this;
        }

        public Builder setForeground(boolean foreground) {
            isForeground = foreground;
            return this;
        }

        public Builder setInternalNo(long internalNo) {
            this.internalNo = internalNo;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setOsVer(String osVer) {
            this.osVer = osVer;
            return this;
        }

        public Builder setPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public Builder setBrand(String brand) {
            this.brand = brand;
            return this;
        }

        public Builder setManufacture(String manufacture) {
            this.manufacture = manufacture;
            return this;
        }

        public Builder setModel(String model) {
            this.model = model;
            return this;
        }

        /**
         * Memory values are stored as given, with no unit conversion.
         */
        public Builder setFreeMemory(long freeMemory) {
            this.freeMemory = freeMemory;
            return this;
        }

        public Builder setMemorySize(long memorySize) {
            this.memorySize = memorySize;
            return this;
        }

        public Builder setCpuArch(String cpuArch) {
            this.cpuArch = cpuArch;
            return this;
        }

        public Builder setUa(String ua) {
            this.ua = ua;
            return this;
        }

        /**
         * Stored as given; build does not stamp the time itself, so a report time that is never
         * set stays 0.
         */
        public Builder setReportTime(long reportTime) {
            this.reportTime = reportTime;
            return this;
        }

        /**
         * Can be called more than once; each call snapshots the builder's current values into a
         * new object, so later setter calls affect only objects built afterwards.
         */
        public PowerFrameExtraInfo build() {
            return new PowerFrameExtraInfo(this);
        }
    }

    /**
     * Final copies of the builder fields; nothing here reassigns them, so their values are fixed
     * at build time.
     */
    private final String eventType;
    private final String type;
    private final int category;
    private final String bundleId;
    private final String channel;
    private final String userId;
    private final String appVersion;
    private final String buildNo;
    private final String bizSide;
    private final int appId;
    private final boolean isForeground;
    private final long internalNo;
    private final String deviceId;
    private final String osVer;
    private final String rom;
    private final String platform;
    private final String brand;
    private final String manufacture;
    private final String model;
    private final long freeMemory;
    private final long memorySize;
    private final long freeStorageSize;
    private final String androidId;
    private final String cpuArch;
    private final boolean rootFlag;
    private final String ip;
    private final String ua;
    private final long reportTime;
    private final String processName;

    /**
     * Public, so an instance can also be made from a builder directly; a null builder throws
     * NullPointerException on the first field read.
     */
    public PowerFrameExtraInfo(Builder builder) {
        this.eventType = builder.eventType;
        this.type = builder.type;
        this.category = builder.category;
        this.bundleId = builder.bundleId;
        this.channel = builder.channel;
        this.userId = builder.userId;
        this.appVersion = builder.appVersion;
        this.buildNo = builder.buildNo;
        this.bizSide = builder.bizSide;
        this.appId = builder.appId;
        this.isForeground = builder.isForeground;
        this.internalNo = builder.internalNo;
        this.deviceId = builder.deviceId;
        this.osVer = builder.osVer;
        this.rom = builder.rom;
        this.platform = builder.platform;
        this.brand = builder.brand;
        this.manufacture = builder.manufacture;
        this.model = builder.model;
        this.freeMemory = builder.freeMemory;
        this.memorySize = builder.memorySize;
        this.freeStorageSize = builder.freeStorageSize;
        this.androidId = builder.androidId;
        this.cpuArch = builder.cpuArch;
        this.rootFlag = builder.rootFlag;
        this.ip = builder.ip;
        this.ua = builder.ua;
        this.reportTime = builder.reportTime;
        this.processName = builder.processName;
    }

    /**
     * Lists every field in declaration order as name=value. Unset strings print as null, and no
     * quoting is added, so values that contain commas or braces are not escaped.
     */
    @Override
    public String toString() {
        return "PowerFrameExtraInfo{" +
                "eventType=" + eventType +
                ", type=" + type +
                ", category=" + category +
                ", bundleId=" + bundleId +
                ", channel=" + channel +
                ", userId=" + userId +
                ", appVersion=" + appVersion +
                ", buildNo=" + buildNo +
                ", bizSide=" + bizSide +
                ", appId=" + appId +
                ", isForeground=" + isForeground +
                ", internalNo=" + internalNo +
                ", deviceId=" + deviceId +
                ", osVer=" + osVer +
                ", rom=" + rom +
                ", platform=" + platform +
                ", brand=" + brand +
                ", manufacture=" + manufacture +
                ", model=" + model +
                ", freeMemory=" + freeMemory +
                ", memorySize=" + memorySize +
                ", freeStorageSize=" + freeStorageSize +
                ", androidId=" + androidId +
                ", cpuArch=" + cpuArch +
                ", rootFlag=" + rootFlag +
                ", ip=" + ip +
                ", ua=" + ua +
                ", reportTime=" + reportTime +
                ", processName=" + processName +
                '}';
    }
}
