/*
 * Builds an extra "udMap" entry for a report map. It keeps only the entries whose keys appear in
 * the list returned by the current ApmConfig's getDisabledModules(), limits key and value sizes,
 * converts the kept pairs to JSON with JsonFormatUtils, and stores that JSON back into the same
 * map. A null or empty map, a missing config or an empty key list leaves the map untouched, and
 * any exception is logged and swallowed.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapSanitizer {

    public static void appendUdMap(Map<String, String> reportData) {
        try {
            if (reportData != null) {
                if (reportData.isEmpty()) {
                    return;
                }
                ApmConfig apmConfig = PapmContext.getInstance().getConfig();
                if (apmConfig == null) {
                    Log2.verbose("Papm.ReportOtherDataUtil", "please init Papm.");
                    return;
                }

                List<String> allowedKeys = apmConfig.getDisabledModules();
                if (allowedKeys == null || allowedKeys.isEmpty()) {
                    return;
                }

                Map<String, String> filteredData = new HashMap<>();
                Set<Map.Entry<String, String>> entrySet = reportData.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    String key = entry.getKey();
                    // Keys that are empty, longer than 50 characters or absent from the list are
                    // dropped; a null value becomes "(null)", and a value of 201 or more
                    // characters is replaced whole by "(value too long)".
                    if (TextUtils.isEmpty(key) || key.length() > 50 || !allowedKeys.contains(entry.getKey())) {
                        continue;
                    }
                    String value = entry.getValue();
                    if (value == null) {
                        value = "(null)";
                    } else if (value.length() > 200) {
                        value = "(value too long)";
                    }

                    filteredData.put(key, value);
                }
                // Written after the loop so the map is not changed while it is being iterated;
                // "udMap" is added even when no entry survived the filter.
                reportData.put("udMap", JsonFormatUtils.toJson(filteredData));
            }

        } catch (Exception e) {
            Log2.warnWithCause("Papm.ReportOtherDataUtil", "appendUdMap error.", e);
        }
    }
}
