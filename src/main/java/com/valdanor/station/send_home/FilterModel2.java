/*
 * Holds the send-home list filter choices as string pairs, with "-1" marking a key as unset, and
 * turns them into request parameters. Callers fill it with put and remove, and get reads any
 * missing key as "-1". toRequestParams drops unset entries, turns "stay_days_list" into integers,
 * and adds a waybill_status picked by the mode given to the constructor. differsFrom checks the
 * choices against a FilterConditions, where a value equal to that key's first option counts as the
 * default.
 */
package com.valdanor.station.send_home;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.station_packet.entity.FilterConditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterModel2 {

    private final Map<String, String> filterValues = new HashMap<>();
    private static final List<String> filterKeys = Arrays.asList(new String[]{
            "aggregation_type", "stay_days_list", "type", "wp_code",
            "start_in_cabinet_date", "end_in_cabinet_date", "content", "online_settlement"});
    private int mode;

    public FilterModel2(int mode) {
        this.mode = mode;
    }

    /**
     * Null or empty input gives an empty list. A piece whose parse gives Integer.MIN_VALUE, the
     * fallback passed in, is skipped, so "3,x,7" yields [3, 7].
     */
    public static List<Integer> splitToIntList(String listStr) {
        PLog.i("FilterModel", "splitListStr " + listStr);
        List<Integer> result = new ArrayList<>();
        if (TextUtils.isEmpty(listStr)) {
            return result;
        }
        String[] split = SafeCalls.safeStringSplit(listStr, ",");
        for (String s : split) {
            int n = NumberUtils2.parseInt(s, Integer.MIN_VALUE);
            if (n != Integer.MIN_VALUE) {
                result.add(n);
            }
        }
        PLog.i("FilterModel", "splitListStr result = " + result);
        return result;
    }

    // A filter counts when it is set ("-1" means unset) and differs from the first (default) option.
    private boolean isValidFilter(String key, FilterConditions filterData) {
        String value = get(key);
        // With options whose first value is "0", a value of "0" counts as the default and is not a
        // filter, while "2" is one.
        boolean hasDefaultValue = SafeCalls.safeListSize(filterData.getFilterList(key)) > 0 && TextUtils.equals(value, SafeCalls.safeListGet(filterData.getFilterList(key), 0).getValue());
        return !SafeCalls.safeStringEquals("-1", value) && !TextUtils.isEmpty(value) && !hasDefaultValue;
    }

    public void put(String key, String value) {
        SafeCalls.safeMapPut(filterValues, key, value);
    }

    public void remove(String key) {
        filterValues.remove(key);
    }

    public String get(String key) {
        // A null lookup reads as "-1", so callers never get null back.
        return SafeCalls.safeMapGet(filterValues, key) != null ? (String) SafeCalls.safeMapGet(filterValues, key) : "-1";
    }

    public Map<String, Object> toRequestParams() {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, String> entry : filterValues.entrySet()) {
            String value = entry.getValue();
            // Unset entries are left out of the request entirely.
            if (SafeCalls.safeStringEquals(value, "-1")) continue;
            // The server gets this key as a list, so "1,3" is sent as [1, 3].
            if (SafeCalls.safeStringEquals("stay_days_list", entry.getKey())) {
                SafeCalls.safeMapPut(result, entry.getKey(), splitToIntList(value));
            } else {
                SafeCalls.safeMapPut(result, entry.getKey(), value);
            }
        }
        // This runs after the loop, so it overwrites any "waybill_status" a caller put. Mode 0
        // sends 200 and every other mode sends 810.
        if (mode == 0) {
            SafeCalls.safeMapPut(result, "waybill_status", 200);
        } else {
            SafeCalls.safeMapPut(result, "waybill_status", 810);
        }
        SafeCalls.safeMapPut(result, "page_size", 10);
        return result;
    }

    /**
     * An unset date reads as "-1" here, so it counts as a difference unless the condition's date
     * is also "-1".
     */
    public boolean differsFrom(FilterConditions other) {
        return isValidFilter("type", other)
                || isValidFilter("online_settlement", other)
                || isValidFilter("wp_code", other)
                || !TextUtils.equals(other.getStartDate(), get("start_in_cabinet_date"))
                || !TextUtils.equals(other.getEndDate(), get("end_in_cabinet_date"));
    }
}
