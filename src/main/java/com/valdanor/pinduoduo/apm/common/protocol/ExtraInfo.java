package com.valdanor.pinduoduo.apm.common.protocol;

/**
 * The "extraInfo" of an apm report (lag frames, leaks): the report format version and type, when
 * the event happened and when the process started (seconds), and a detail text. Serialized by
 * Gson.
 */
public class ExtraInfo {

    private int version;
    private String type;
    private long eventTime;
    private long startTime;
    private String detail;

    public int getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public long getEventTime() {
        return eventTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getDetail() {
        return detail;
    }

    public static class Builder {
        private final ExtraInfo info = new ExtraInfo();

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setVersion(int version) {
            info.version = version;
            return this;
        }

        public Builder setType(String type) {
            info.type = type;
            return this;
        }

        public Builder setEventTime(long eventTime) {
            info.eventTime = eventTime;
            return this;
        }

        public Builder setStartTime(long startTime) {
            info.startTime = startTime;
            return this;
        }

        public Builder setDetail(String detail) {
            info.detail = detail;
            return this;
        }

        public ExtraInfo build() {
            return info;
        }
    }
}
