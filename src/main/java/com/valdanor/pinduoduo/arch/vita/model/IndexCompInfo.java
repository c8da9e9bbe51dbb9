/*
 * Holds a component key, read from the JSON key id, and a rule string; the fields are
 * package-private and have getters but no setters, so code outside this package can only read
 * them.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IndexCompInfo implements Serializable {

    @SerializedName("id")
    String compKey;

    @SerializedName("rule")
    String rule;

    public String getCompKey() {
        return compKey;
    }

    public String getRule() {
        return rule;
    }

    @Override
    public String toString() {
        return "IndexCompInfo{" +
                "compKey='" + compKey + '\'' +
                ", rule='" + rule + '\'' +
                '}';
    }
}
