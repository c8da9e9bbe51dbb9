package com.valdanor.pinduoduo.apm.caton.protocol;

import com.valdanor.pinduoduo.apm.caton.FpsAndDropFrameInfo;
import com.valdanor.pinduoduo.apm.common.protocol.ExtraInfo;

import java.util.List;
import java.util.Map;

/**
 * The payload of a frame-rate report: the samples, the report's extra info and the listeners'
 * data. Serialized by Gson.
 */
public class FpsPayload {

    private List<FpsAndDropFrameInfo> fpsInfoList;
    private ExtraInfo extraInfo;
    private Map<String, String> otherData;

    public List<FpsAndDropFrameInfo> getFpsInfoList() {
        return fpsInfoList;
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public Map<String, String> getOtherData() {
        return otherData;
    }

    public static class Builder {
        private final FpsPayload payload = new FpsPayload();

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setFpsInfoList(List<FpsAndDropFrameInfo> list) {
            payload.fpsInfoList = list;
            return this;
        }

        public Builder setExtraInfo(ExtraInfo extraInfo) {
            payload.extraInfo = extraInfo;
            return this;
        }

        public Builder setOtherData(Map<String, String> otherData) {
            payload.otherData = otherData;
            return this;
        }

        public FpsPayload build() {
            return payload;
        }
    }
}
