/*
 * Holds a singleton field and a Gson-mapped configuration type with two integer settings.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import com.google.gson.annotations.SerializedName;

public class PreConnectionQuickCallManager {
    private static volatile PreConnectionQuickCallManager instance;

    /**
     * Gson fills the fields by their serialized names, so keys missing from the JSON keep the
     * initializer defaults of 0 and 50000.
     */
    public static final class PreConnectionConfig {
        @SerializedName("initDelay")
        int initDelay = 0;
        @SerializedName("keepAliveDuration")
        int keepAliveDuration = 50000;

        @Override
        public String toString() {
            return new StringBuffer("PreConnectionConfig{")
                    .append("initDelay=").append(initDelay)
                    .append(", keepAliveDuration=").append(keepAliveDuration)
                    .append('}').toString();
        }
    }
}
