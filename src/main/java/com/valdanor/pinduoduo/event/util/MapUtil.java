/*
 * Static helpers that flatten maps and lists into strings: a query string of encoded values joined
 * by '&', a key-sorted variant, the report items' event strings joined by '$', and a bracketed
 * comma list. The query and join methods append a separator after every element and then drop the
 * final one, so they return an empty string when nothing was appended.
 */
package com.valdanor.pinduoduo.event.util;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.event.encode.EncodeUtil;
import com.valdanor.pinduoduo.event.entity.EventReportItem;
import com.valdanor.pinduoduo.event.log.EventLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapUtil {

    /**
     * Entries follow the map's own iteration order; an entry whose encoding throws is logged and
     * left out, and a null encoding is written as an empty value, giving "key=".
     */
    public static String toQueryString(Map<String, String> params) {
        if (params.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        for (Map.Entry<String, String> param : params.entrySet()) {
            try {
                String value = EncodeUtil.encode(param.getValue());
                if (value == null) {
                    value = "";
                }

                builder.append(param.getKey()).append("=").append(value).append("&");
            } catch (Exception e) {
                EventLogger.error("Event.MapUtil", e);
            }
        }

        // 删除末尾的'&'
        int i = builder.length() - 1;
        // Trimming only when the last character is '&' also covers the case where every entry
        // failed: the builder is then empty, i is -1 and "" is returned.
        if (i >= 0 && '&' == builder.charAt(i)) {
            return builder.deleteCharAt(i).toString();
        }

        return builder.toString();
    }

    public static String toSortedQueryString(Map<String, String> params) {
        if (params.isEmpty()) {
            return "";
        }

        // The keys are copied and sorted in natural String order, so the output does not depend on
        // map order; for example, keys "b" and "a" produce "a=…&b=…".
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);

        StringBuilder builder = new StringBuilder();

        Iterator<String> iterator = NullSafeOps.safeListIterator(keys);
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                String value = EncodeUtil.encode(NullSafeOps.safeMapGet(params, key));
                builder.append(key).append("=").append(value).append("&");
            } catch (Exception e) {
                EventLogger.error("Event.MapUtil", e);
            }
        }

        // 删除末尾的'&'
        int i = builder.length() - 1;
        if (i >= 0 && '&' == builder.charAt(i)) {
            return builder.deleteCharAt(i).toString();
        }

        return builder.toString();
    }

    /**
     * Collects each item's logId in list order, presizing the result to the input's size.
     */
    public static List<String> toStringList(List<EventReportItem> items) {
        List<String> logIdList = new ArrayList<>(NullSafeOps.safeListSize(items));
        Iterator<EventReportItem> iterator = NullSafeOps.safeListIterator(items);
        while (iterator.hasNext()) {
            EventReportItem item = iterator.next();
            logIdList.add(item.getLogId());
        }
        return logIdList;
    }

    public static String joinKeys(List<EventReportItem> items) {
        StringBuilder builder = new StringBuilder();
        Iterator<EventReportItem> iterator = NullSafeOps.safeListIterator(items);
        while (iterator.hasNext()) {
            EventReportItem item = iterator.next();
            builder.append(item.getEventString()).append("$");
        }

        // 删除末尾的'$'
        int i = builder.length() - 1;
        if (i >= 0 && '$' == builder.charAt(i)) {
            return builder.deleteCharAt(i).toString();
        }

        return builder.toString();
    }

    /**
     * A null list returns null rather than "[]"; an empty list gives "[]", and ["a","b"] gives
     * "[a,b]" because the comma is added after every index except the last.
     */
    public static String formatList(List<String> list) {
        if (list == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        int size = NullSafeOps.safeListSize(list);
        builder.append("[");
        for (int i = 0; i < size; i++) {
            builder.append(NullSafeOps.safeListGet(list, i));
            if (i < size - 1) {
                builder.append(",");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
