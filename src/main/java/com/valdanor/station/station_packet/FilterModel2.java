/*
 * Holds the user's current filter choices as a key-to-string map and turns them into request
 * parameters. The string "-1" stands for no choice: getValue2 returns it for a missing key,
 * joinSelectedValues returns it when nothing is ticked, and toRequestParams drops every entry
 * equal to it. isFilterChanged compares the stored choices with a FilterConditions snapshot. It
 * treats "-1", an empty value or the first option of a list as the default. The static helpers
 * need no instance and convert between comma-joined strings and lists.
 */
package com.valdanor.station.station_packet;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.station_packet.entity.FilterConditions;
import com.valdanor.station.station_packet.entity.FilterStringEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilterModel2 {

    /**
     * Maps a filter key to its chosen string. After removeValue or clearValues, getValue2 reports
     * "-1" for the dropped keys.
     */
    private final Map<String, String> selectedFilters;

    /**
     * Fixed, read-only key set consulted only by isFilterKey. It also holds keys such as content
     * and notify_status that isFilterChanged never reads.
     */
    private static final List<String> filterKeys = Arrays.asList(
            // 履约状态
            "fulfillment_status",
            // 滞留天数
            "stay_days_list",
            // 包裹状态
            "waybill_status",
            "content",
            // 通知状态
            "notify_status",
            // 包裹类型
            "type",
            "wp_code",
            // 开始日期
            "start_in_cabinet_date",
            // 结束日期
            "end_in_cabinet_date",
            // 在线结算
            "online_settlement",
            // 排序方式
            "sort_field",
            // 临时手机号状态
            "temporary_mobile_status",
            // 照片筛选
            "image_status",
            // 手机号类型
            "mobile_type",
            "sms_transfer_type",
            "chaos"
    );

    public FilterModel2() {
        selectedFilters = new HashMap<>();
    }

    public static boolean isFilterKey(String key) {
        return filterKeys.contains(key);
    }

    /**
     * Splits on commas and parses each piece, so "1,x,3" gives [1, 3] when "x" yields the
     * fallback. A null or empty input returns an empty list before any split.
     */
    public static List<Integer> splitToIntList(String splitListStr) {
        PLog.i("FilterModel", "splitListStr " + splitListStr);
        List<Integer> ret = new ArrayList<>();
        if (TextUtils.isEmpty(splitListStr)) {
            return ret;
        }

        String[] splitList = NullSafeOps.safeStringSplit(splitListStr, ",");
        for (String s : splitList) {
            // Integer.MIN_VALUE is the fallback passed here and is treated as a marker, so any
            // piece that returns it is skipped, including a literal -2147483648.
            int v = NumberUtils2.parseInt(s, Integer.MIN_VALUE);
            if (v != Integer.MIN_VALUE) {
                ret.add(v);
            }
        }
        PLog.i("FilterModel", "splitListStr result = " + ret);

        return ret;
    }

    /**
     * Joins the values of ticked entries with commas, skipping null entries. For example, ticked
     * values "3" and "7" give "3,7". A null list, or one with nothing ticked, gives "-1" so the
     * result matches the no-choice marker.
     */
    public static String joinSelectedValues(List<FilterStringEntity> values) {
        if (values == null) {
            return "-1";
        }
        List<String> selectedValues = new ArrayList<>();
        Iterator<FilterStringEntity> iterator = NullSafeOps.safeListIterator(values);
        while (iterator.hasNext()) {
            FilterStringEntity e = iterator.next();
            if (e == null) {
                continue;
            }
            if (e.isSelect()) {
                selectedValues.add(e.getValue());
            }
        }
        return NullSafeOps.safeListSize(selectedValues) > 0 ? TextUtils.join(",", selectedValues) : "-1";
    }

    /**
     * A key counts as changed only if its stored value is not "-1", not empty and not equal to the
     * value of the first option in the matching list. If that list is empty, the first-option test
     * is simply false.
     */
    private boolean isNonDefault(String key, FilterConditions values) {
        String value = getValue2(key);
        // Example: options with values "0","1","2" and a stored value of "0" make this true, so
        // the method returns false.
        boolean isTheDefaultValue = NullSafeOps.safeListSize(values.getFilterList(key)) > 0 && TextUtils.equals(
                value,
                NullSafeOps.safeListGet(values.getFilterList(key), 0).getValue()
        );
        return !NullSafeOps.safeStringEquals("-1", value) && !TextUtils.isEmpty(value) && !isTheDefaultValue;
    }

    public void putValue(String key, String value) {
        NullSafeOps.safeMapPut(selectedFilters, key, value);
    }

    public void removeValue(String key) {
        selectedFilters.remove(key);
    }

    /**
     * Returns "-1" when the key is absent or mapped to null. Otherwise it casts the stored string
     * back.
     */
    public String getValue2(String key) {
        return NullSafeOps.safeMapGet(selectedFilters, key) != null ? (String) NullSafeOps.safeMapGet(
                selectedFilters,
                key
        ) : "-1";
    }

    public void clearValues() {
        selectedFilters.clear();
    }

    /**
     * Builds a fresh map on each call: one entry per stored key whose value is not "-1", plus a
     * fixed page_size.
     */
    public Map<String, Object> toRequestParams() {
        Map<String, Object> param = new HashMap<>();
        for (String key : selectedFilters.keySet()) {
            String value = selectedFilters.get(key);
            if (NullSafeOps.safeStringEquals(value, "-1")) {
                continue;
            }
            // stay_days_list is sent as an integer list, so "1,3" becomes [1, 3]. Every other key
            // keeps its raw string.
            if (NullSafeOps.safeStringEquals("stay_days_list", key)) {
                NullSafeOps.safeMapPut(param, key, splitToIntList(value));
            } else {
                NullSafeOps.safeMapPut(param, key, value);
            }
        }

        // 手动添加页面大小 10
        NullSafeOps.safeMapPut(param, "page_size", 10);
        return param;
    }

    /**
     * Returns true at the first difference found, checking the keys in order. Dates are compared
     * as plain strings against getValue2, so an unset date on both sides ("-1" and "-1") counts as
     * unchanged. Any sortMode other than 1 counts as changed.
     */
    public boolean isFilterChanged(FilterConditions filterStringEntities) {
        return isNonDefault("stay_days_list", filterStringEntities) || isNonDefault(
                "type",
                filterStringEntities
        ) || isNonDefault("online_settlement", filterStringEntities) || isNonDefault(
                "wp_code",
                filterStringEntities
        ) || !TextUtils.equals(
                filterStringEntities.getStartDate(),
                getValue2("start_in_cabinet_date")
        ) || !TextUtils.equals(
                filterStringEntities.getEndDate(),
                getValue2("end_in_cabinet_date")
        ) || filterStringEntities.sortMode != 1 || isNonDefault(
                "sort_field",
                filterStringEntities
        ) || isNonDefault("temporary_mobile_status", filterStringEntities) || isNonDefault(
                "image_status",
                filterStringEntities
        ) || isNonDefault("mobile_type", filterStringEntities) || isNonDefault(
                "sms_transfer_type",
                filterStringEntities
        ) || isNonDefault("chaos", filterStringEntities);
    }

}
