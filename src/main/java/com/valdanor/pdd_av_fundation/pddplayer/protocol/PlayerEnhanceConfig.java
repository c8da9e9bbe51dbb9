/*
 * Holds Gson-mapped image enhancement settings: an on/off switch and an intensity, read from keys
 * named exactly like the fields. Absent keys leave enhancement off at intensity 0.0, and toString
 * prints both values.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Config for image enhance
 */

public class PlayerEnhanceConfig {
    @SerializedName("enableImageEnhance")
    private boolean enableImageEnhance = false;
    @SerializedName("imageEnhanceIntensity")
    private float imageEnhanceIntensity = 0.0f;

    public boolean isEnableImageEnhance() {
        return enableImageEnhance;
    }

    public void setEnableImageEnhance(boolean enableImageEnhance) {
        this.enableImageEnhance = enableImageEnhance;
    }

    public float getImageEnhanceIntensity() {
        return imageEnhanceIntensity;
    }

    public void setImageEnhanceIntensity(float imageEnhanceIntensity) {
        this.imageEnhanceIntensity = imageEnhanceIntensity;
    }

    @Override
    public String toString() {
        // Prints both values in field order, e.g. EnhanceConfig{enableImageEnhance=true,
        // imageEnhanceIntensity=0.5}.
        return "EnhanceConfig{" +
                "enableImageEnhance=" + enableImageEnhance +
                ", imageEnhanceIntensity=" + imageEnhanceIntensity +
                '}';
    }
}
