/*
 * Gson-mapped holder that carries the value of the JSON "scheme" field as a string.
 */
package com.valdanor.station.send;

import com.google.gson.annotations.SerializedName;

public class SchemeEntity {
    @SerializedName("scheme")
    public String scheme;
}
