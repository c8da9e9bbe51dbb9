/*
 * Converter settings bean that adds an image type and two float arrays to the inherited
 * AiConverterConfig fields.
 */
package com.valdanor.almighty.ai.config;

import com.valdanor.almighty.service.ai.config.AiConverterConfig;

import java.util.Arrays;

public class ResizeFormatImageConverterConfig extends AiConverterConfig {
    protected int imageType;
    protected float[] meanVals;
    protected float[] normVals;

    public ResizeFormatImageConverterConfig() {
    }

    public int getImageType() {
        return this.imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public float[] getMeanVals() {
        return this.meanVals;
    }

    /**
     * Stores the caller's array reference without copying, so later edits to that array show
     * through the getter; setNormVals works the same way.
     */
    public void setMeanVals(float[] meanVals) {
        this.meanVals = meanVals;
    }

    public float[] getNormVals() {
        return this.normVals;
    }

    public void setNormVals(float[] normVals) {
        this.normVals = normVals;
    }

    /**
     * Includes the inherited id, shape and type; Arrays.toString prints null arrays as "null".
     */
    public String toString() {
        return "ResizeFormatImageConverterConfig{imageType=" + this.imageType + ", meanVals=" + Arrays.toString(this.meanVals) + ", normVals=" + Arrays.toString(this.normVals) + ", id='" + this.id + "', shape=" + Arrays.toString(this.shape) + ", type=" + this.type + '}';
    }
}
