/*
 * Pairs a name with an integer count for Gson serialization and readable logging.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class NameCount {
    @SerializedName("name")
    public String name;

    @SerializedName("count")
    public int count;

    public NameCount(String name, int count) {
        // A null or empty name is stored as "unknown", so the constructor never leaves name empty.
        this.name = TextUtils.isEmpty(name) ? "unknown" : name;
        this.count = count;
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", count=" + count +
                '}';
    }
}
