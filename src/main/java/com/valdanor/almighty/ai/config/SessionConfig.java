/*
 * Holds the settings for one model session: model id, sub-component experiment, model version and
 * output names, all fixed at construction and only read afterwards.
 */
package com.valdanor.almighty.ai.config;

import java.util.List;

public class SessionConfig {
    private String modelId;
    private String subComponentExperiment;
    private int modelVersion;
    private List<String> outputNames;

    public SessionConfig(String modelId, String subComponentExperiment, int modelVersion, List<String> outputNames) {
        this.modelId = modelId;
        this.subComponentExperiment = subComponentExperiment;
        this.modelVersion = modelVersion;
        // The list is kept as passed, so later changes the caller makes to it show up through
        // getOutputNames.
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
