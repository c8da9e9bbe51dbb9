/*
 * Holds one named counter value parsed from JSON, with a fromJson factory that logs and returns
 * null on bad input, and a compact toString.
 */
package com.valdanor.pinduoduo.process_stats.counter;

import com.valdanor.core.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcCounter {
    public final String name;
    public final long count;

    public ProcCounter(String name, long count) {
        this.name = name;
        this.count = count;
    }

    /**
     * Returns null instead of throwing when "name" or "count" is missing or has the wrong type, so
     * callers must null-check the result.
     */
    public static ProcCounter fromJson(JSONObject json) {
        try {
            return new ProcCounter(
                    json.getString("name"),
                    json.getLong("count")
            );
        } catch (JSONException e) {
            Logger.e("PowerIpc.Counter", "wrong json: " + json);
            return null;
        }
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", count=" + count +
                '}';
    }
}
