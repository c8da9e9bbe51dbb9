/*
 * Holds one regex string that Gson fills through reflection; the private field is read only
 * through getRegex.
 */
package com.valdanor.station.entity;

import com.google.gson.annotations.SerializedName;

public class RegexEntity {
    @SerializedName("regex")
    private String regex;

    public String getRegex() {
        return regex;
    }
}
