/*
 * Holds one immutable task sample: a name, a long count and an int times value. fromJson builds it
 * from a JSON object. If any of the three keys is missing or has the wrong type, fromJson logs the
 * object and returns null, so callers must check for null.
 */
package com.valdanor.pinduoduo.power.base.cpu;

import com.valdanor.core.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRecord {

    private static final String TAG = "PowerIpc.TaskRecord";

    final String name;
    final long count;
    final int times;

    /**
     * Sets times to 0 for callers that have no such value.
     */
    public TaskRecord(String name, long count) {
        this(name, count, 0);
    }

    public TaskRecord(String name, long count, int times) {
        this.name = name;
        this.count = count;
        this.times = times;
    }

    public static TaskRecord fromJson(JSONObject json) {
        try {
            return new TaskRecord(json.getString("name"), json.getLong("count"), json.getInt("times"));
        } catch (JSONException e) {
            Logger.e(TAG, "parse json failed: " + json);
        }
        return null;
    }

    public long getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public int getTimes() {
        return times;
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", count=" + count +
                ", times=" + times +
                '}';
    }
}
