/*
 * Gson-mapped holder of four integer image settings; the JSON keys differ from the field names, so
 * renames happen only through SerializedName.
 */
package com.valdanor.station;

import com.google.gson.annotations.SerializedName;

public class ImageCompressConfig {
    @SerializedName("target_wh")
    public int targetWh;

    @SerializedName("sample")
    public int sample;

    @SerializedName("d1")
    public int d1Value;

    @SerializedName("compress")
    public int compressQuality;
}
