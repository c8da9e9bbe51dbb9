/*
 * Gson-mapped prefetch offset that stays 800 * 1024 = 819200 when the JSON leaves it out.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.google.gson.annotations.SerializedName;

public class PlayerPrefetchConfig {
    @SerializedName("offset")
    private int offset = 800 * 1024;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
