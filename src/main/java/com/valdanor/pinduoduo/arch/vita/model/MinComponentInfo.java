package com.valdanor.pinduoduo.arch.vita.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The lowest version of a component that may stay in use, from the "min component version" config
 * (a JSON list of these), and the HTML files of the component that the rule covers.
 */
public class MinComponentInfo {
    @SerializedName("compId")
    private String compId;

    @SerializedName("minVersion")
    private String minVersion;

    @SerializedName("htmlList")
    private List<String> htmlList;

    public String getCompId() {
        return compId;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public List<String> getHtmlList() {
        return htmlList;
    }

    public void setHtmlList(List<String> htmlList) {
        this.htmlList = htmlList;
    }

    @Override
    public String toString() {
        return "MinComponentInfo{compId='" + compId + "', minVersion='" + minVersion + "', htmlList=" + htmlList + '}';
    }
}
