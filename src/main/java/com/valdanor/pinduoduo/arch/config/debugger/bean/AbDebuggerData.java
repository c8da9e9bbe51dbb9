/*
 * Serializable bean that Gson fills from JSON keys "type", "items" and "keys": a numeric type, a
 * list of AB items and a list of AB key strings for the config debugger.
 */
package com.valdanor.pinduoduo.arch.config.debugger.bean;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem;

import java.io.Serializable;
import java.util.List;

public class AbDebuggerData implements Serializable {
    /**
     * Stays 0 when the JSON has no "type" entry, because the field initializer keeps its default.
     */
    @SerializedName("type")
    private int type = 0;
    @SerializedName("items")
    private List<ABItem> abItems;
    @SerializedName("keys")
    private List<String> abKeys;

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public List<ABItem> getAbItems() {
        return abItems;
    }

    public void setAbItems(final List<ABItem> abItems) {
        this.abItems = abItems;
    }

    public List<String> getAbKeys() {
        return abKeys;
    }

    public void setAbKeys(final List<String> abKeys) {
        this.abKeys = abKeys;
    }
}
