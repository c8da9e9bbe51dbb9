/*
 * Immutable record of how one original part was split: its original part index, extra JSON
 * parameters and the list of real parts kept as a string. It is assembled through
 * PipelineSplitInfoBuilder's chained setters and build(). Fields that are never set stay at 0 or
 * null.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import org.json.JSONObject;

/**
 * 记录分块的原始序号、额外参数以及实际分块列表
 */
public class PipelineSplitInfo {
    private int originPartIndex;
    private JSONObject extraParams;
    /**
     * The real part list is stored as plain text and is never parsed or checked here.
     */
    private String realPartList;

    private PipelineSplitInfo(PipelineSplitInfoBuilder builder) {
        this.originPartIndex = builder.originPartIndex;
        this.extraParams = builder.extraParams;
        this.realPartList= builder.realPartList;
    }

    public int getOriginPartIndex() {
        return originPartIndex;
    }

    public JSONObject getExtraParams() {
        return extraParams;
    }

    public String getRealPartList() {
        return realPartList;
    }

    @Override
    public String toString() {
        // Output reads like PipelineExtraSplitInfo{originPartIndex=3extraParams={"k":1},
        // realPartListStr=[3,4]}, with no separator before extraParams. A null extraParams prints
        // as nothing.
        return "PipelineExtraSplitInfo{" +
                "originPartIndex=" + originPartIndex +
                "extraParams=" + (extraParams == null ? "" : extraParams.toString()) +
                ", realPartListStr=" + realPartList +
                '}';
    }

    /**
     * Unlike the other builders in this package, this one has a public constructor and no create()
     * factory.
     */
    public static class PipelineSplitInfoBuilder {
        private int originPartIndex;
        private JSONObject extraParams;
        private String realPartList;

        public PipelineSplitInfoBuilder() {
        }

        public PipelineSplitInfoBuilder setOriginPartIndex(int originPartIndex) {
            this.originPartIndex = originPartIndex;
            return this;
        }

        public PipelineSplitInfoBuilder setExtraParams(JSONObject extraParams) {
            this.extraParams = extraParams;
            return this;
        }

        public PipelineSplitInfoBuilder setRealPartList(String realPartList) {
            this.realPartList = realPartList;
            return this;
        }

        public PipelineSplitInfo build() {
            return new PipelineSplitInfo(this);
        }
    }
}
