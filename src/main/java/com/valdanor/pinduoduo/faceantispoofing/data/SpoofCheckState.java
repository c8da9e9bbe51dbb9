/*
 * Mutable holder for one spoof check: model name, cache path, token, pass and face flags, a
 * ColorConfig, a confidence score, a finished flag and frame indexes. It is a plain bean with no
 * validation, so booleans start false, confidence 0 and strings null until set.
 */
package com.valdanor.pinduoduo.faceantispoofing.data;

import com.valdanor.pinduoduo.faceantispoofing.config.ColorConfig;

import java.util.ArrayList;
import java.util.List;

public class SpoofCheckState {
    private String modelName;
    private String cachePath;
    private String token;
    private boolean passed;
    private boolean hasFace;
    /**
     * Typed as ColorConfig, not the FlashImage data class.
     */
    private ColorConfig flashImage;
    private float confidence;
    private boolean finished;
    /**
     * Starts as an empty list; getFrameIndexes hands back this same list, so callers adding to it
     * change the state, while setFrameIndexes replaces it and accepts null.
     */
    private List<Integer> frameIndexes = new ArrayList<>();

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public boolean hasFace() {
        return hasFace;
    }

    public void setHasFace(boolean hasFace) {
        this.hasFace = hasFace;
    }

    public List<Integer> getFrameIndexes() {
        return frameIndexes;
    }

    public void setFrameIndexes(List<Integer> frameIndexes) {
        this.frameIndexes = frameIndexes;
    }

    public void setFlashImage(ColorConfig colorConfig) {
        this.flashImage = colorConfig;
    }

    public ColorConfig getFlashImage() {
        return flashImage;
    }

    public float getConfidence() {
        return confidence;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
