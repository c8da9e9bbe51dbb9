/*
 * Carries the model id, experiment sub-component key, model version and output names for a
 * session. All four are set once in the constructor, and no setters exist.
 */
package com.valdanor.almighty.pai.config;

import java.util.List;

/**
 * session配置
 */
public class SessionConfig {
    //模型id
    private String modelId;
    //动态配置下发实验子组件key
    private String subComponentExperiment;
    //模型版本
    private int modelVersion;
    private List<String> outputNames;

    /**
     * Every argument is stored as given, null included, and the outputNames list reference is
     * kept, so later changes the caller makes to that list are seen through getOutputNames.
     */
    public SessionConfig(String modelId, String subComponentExperiment, int modelVersion, List<String> outputNames) {
        this.modelId = modelId;
        this.subComponentExperiment = subComponentExperiment;
        this.modelVersion = modelVersion;
        this.outputNames = outputNames;
    }

    public String getModelId() {
        return modelId;
    }

    public String getSubComponentExperiment() {
        return subComponentExperiment;
    }

    public int getModelVersion() {
        return modelVersion;
    }

    public List<String> getOutputNames() {
        return outputNames;
    }
}
