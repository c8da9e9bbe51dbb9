/*
 * Stores filter values for the fail-list query as strings, with "-1" as the marker for no filter.
 * A missing key reads back as "-1", and normalize turns empty input into it; getNonDefaultParams
 * copies out only entries that differ from it.
 */
package com.valdanor.station.fail;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class FailQueryParams {

    private final Map<String, String> params = new HashMap<>();

    public FailQueryParams() {
    }

    public String get(String key) {
        return NullSafeOps.safeMapGet(params, key) != null ? (String) NullSafeOps.safeMapGet(params, key) : "-1";
    }

    public String normalize(String value) {
        return TextUtils.isEmpty(value) ? "-1" : value;
    }

    public void put(String key, String value) {
        NullSafeOps.safeMapPut(params, key, value);
    }

    /**
     * Builds a new map on each call, so callers can add request-only keys without changing the
     * stored filters; e.g. {fail_type=-1, start_time=100} yields {start_time=100}.
     */
    public Map<String, String> getNonDefaultParams() {
        HashMap<String, String> resultMap = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            if (!NullSafeOps.safeStringEquals(value, "-1")) {
                NullSafeOps.safeMapPut(resultMap, entry.getKey(), value);
            }
        }
        return resultMap;
    }
}
