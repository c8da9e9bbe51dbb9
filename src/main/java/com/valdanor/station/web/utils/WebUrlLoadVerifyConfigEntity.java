/*
 * Maps the JSON keys white_scheme_list and white_host_list to two string lists through Gson's
 * SerializedName.
 */
package com.valdanor.station.web.utils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WebUrlLoadVerifyConfigEntity {
    @SerializedName("white_scheme_list")
    public List<String> schemeList;

    @SerializedName("white_host_list")
    public List<String> hostList;
}
