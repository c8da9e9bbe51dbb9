/*
 * Holds one parsed active-summary record, a name with a long total and an int count, read from
 * JSON by parse.
 */
package com.valdanor.pinduoduo.power.monitor;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

public class ActiveSum {
    @SerializedName("name")
    String name;

    @SerializedName("total")
    long total;

    @SerializedName("count")
    int count;

    /**
     * Returns whatever JSONFormatUtils.fromJson yields; PowerTracer skips a null result.
     */
    public static ActiveSum parse(String json) {
        return JSONFormatUtils.fromJson(json, ActiveSum.class);
    }

    public String getName() {
        return name;
    }

    public long getTotal() {
        return total;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "{"+
                "name='"+name+'\''+
                ", total="+total+
                ", count="+count+
                '}';
    }
}
