package com.valdanor.pinduoduo.apm.common.protocol;

/**
 * The envelope of an apm report sent as text: its id, its type ("FPS", "MEMORY_LEAK", ...) and
 * its payload (the report itself as JSON). Serialized by Gson.
 */
public class BaseReportInfo {

    private String id;
    private String type;
    private String payload;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }

    public static class Builder {
        private final BaseReportInfo info = new BaseReportInfo();

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setReportId(String id) {
            info.id = id;
            return this;
        }

        public Builder setType(String type) {
            info.type = type;
            return this;
        }

        public Builder setPayload(String payload) {
            info.payload = payload;
            return this;
        }

        public BaseReportInfo build() {
            return info;
        }
    }
}
