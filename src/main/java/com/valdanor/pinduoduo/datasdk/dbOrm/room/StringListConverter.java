/*
 * Converts between a list of strings and JSON text through JsonUtil, using a Gson list type; a
 * null input string gives a new empty list instead of null.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.room;

import com.google.gson.reflect.TypeToken;
import com.valdanor.station.functional.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class StringListConverter {
    public static List<String> parseStringList(String json) {
        if (json == null) {
            return new ArrayList();
        }
        // The anonymous TypeToken subclass keeps the generic List<String> type, which a plain
        // class literal would lose at runtime.
        return (List) JsonUtil.fromJson(json, new TypeToken<List<String>>() {
        }.getType());
    }

    public static String toJsonString(List<String> list) {
        return JsonUtil.toJson(list);
    }
}
