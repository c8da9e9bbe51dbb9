/*
 * Carries a bizType and two string lists, which Gson maps from the keys bizType, whiteList and
 * prefixWhiteList, with plain getters and setters.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DowngradeCompInfo implements Serializable {
    @SerializedName("bizType")
    private String bizType;

    @SerializedName("whiteList")
    private List<String> compWhiteList;

    @SerializedName("prefixWhiteList")
    private List<String> prefixWhiteList;

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object;
     * getPrefixWhiteList works the same way.
     */
    public List<String> getCompWhiteList() {
        return compWhiteList;
    }

    public List<String> getPrefixWhiteList() {
        return prefixWhiteList;
    }

    public void setPrefixWhiteList(List<String> prefixWhiteList) {
        this.prefixWhiteList = prefixWhiteList;
    }

    public void setCompWhiteList(List<String> compWhiteList) {
        this.compWhiteList = compWhiteList;
    }

    @Override
    public String toString() {
        // The text shows only bizType and compWhiteList; prefixWhiteList is left out.
        return "DowngradeCompInfo{" +
                "bizType='" + bizType + '\'' +
                ", compWhiteList=" + compWhiteList +
                '}';
    }
}
