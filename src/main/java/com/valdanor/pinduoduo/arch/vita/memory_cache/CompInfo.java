/*
 * Holds one component entry read from JSON: its id under comp_id and an optional experiment key
 * under exp_key. There are no setters, so the fields are filled through those serialized names.
 */
package com.valdanor.pinduoduo.arch.vita.memory_cache;

import com.google.gson.annotations.SerializedName;

public class CompInfo {
    @SerializedName("comp_id")
    private String compId;
    @SerializedName("exp_key")
    private String expKey;

    public String getCompId() {
        return compId;
    }

    public String getExpKey() {
        return expKey;
    }

    @Override
    public String toString() {
        return "CompInfo{" +
                "compId='" + compId + '\'' +
                ", expKey='" + expKey + '\'' +
                '}';
    }
}
