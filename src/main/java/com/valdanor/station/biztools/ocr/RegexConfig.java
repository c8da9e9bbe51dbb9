/*
 * Gson-mapped holder for the JSON "regex" value, kept as a raw JsonElement so any shape parses.
 */
package com.valdanor.station.biztools.ocr;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class RegexConfig {
    @SerializedName("regex")
    private JsonElement regex;

    public JsonElement getRegex() {
        return regex;
    }
}
