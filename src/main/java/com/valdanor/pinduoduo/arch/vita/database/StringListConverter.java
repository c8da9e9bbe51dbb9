/*
 * Converts a string list to JSON text and back. A null list maps to null, while parsing is left
 * entirely to JSONFormatUtils.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.List;

public class StringListConverter {
    public String toJson(List<String> list) {
        return list == null ? null : JSONFormatUtils.toJson(list);
    }

    public List<String> fromJson(String json) {
        return JSONFormatUtils.fromJson2List(json, String.class);
    }
}
