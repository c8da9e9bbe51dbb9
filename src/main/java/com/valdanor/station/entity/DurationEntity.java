/*
 * Gson model with one int duration, which reads 0 when the key is missing.
 */
package com.valdanor.station.entity;

import com.google.gson.annotations.SerializedName;

public class DurationEntity {

    @SerializedName("duration")
    public int duration;
}
