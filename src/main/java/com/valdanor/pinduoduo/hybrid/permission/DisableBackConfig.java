/*
 * Gson-bound lists of page identifiers and path entries for disabling back. Both start empty, so a
 * payload that lacks either key yields an empty list rather than null.
 */
package com.valdanor.pinduoduo.hybrid.permission;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DisableBackConfig {

    @SerializedName(value = "page_sn_list")
    private List<String> pageSnList = new ArrayList<>();

    @SerializedName(value = "path_white_list")
    private List<String> pathWhiteList = new ArrayList<>();

    public List<String> getPageSnList() {
        return pageSnList;
    }

    public List<String> getPathWhiteList() {
        return pathWhiteList;
    }
}
