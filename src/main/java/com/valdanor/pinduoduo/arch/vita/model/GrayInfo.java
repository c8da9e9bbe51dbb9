/*
 * Pairs a component version with a float gray scale, which Gson reads from component_version and
 * gray_scale; toString prints both.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GrayInfo implements Serializable {
    @SerializedName("component_version")
    public
    String compVersion;
    @SerializedName("gray_scale")
    public
    float grayScale;

    @Override
    public String toString() {
        return "GrayInfo{" +
                "grayScale=" + grayScale +
                ", compVersion='" + compVersion + '\'' +
                '}';
    }
}
