/*
 * Builds and sends a custom performance report. A Builder starts with type and subtype tags,
 * collects more tags and string extras, and then report wraps those maps in a PmmTracker. The
 * tracker sends one CustomReport with a fixed report id through ITracker.PMMReport. The enable
 * flag is read once when the class loads, so later changes to the AB switch are not seen until the
 * process restarts.
 */
package com.valdanor.pinduoduo.amui.util;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class PmmTracker {

    private final Map<String, String> baseParams;
    private final Map<String, String> extraParams;
    private final Map<String, Float> floatParams;
    private final Map<String, Long> longParams;

    private static boolean pmmEnabled = AbFlags.isPmmReportEnabled();

    /**
     * The tracker keeps the builder's own maps rather than copies, so both objects share the same
     * entries.
     */
    private PmmTracker(Builder builder) {
        this.baseParams = builder.baseMap;
        this.extraParams = builder.extraStrings;
        this.floatParams = builder.floatValues;
        this.longParams = builder.longValues;
    }

    public static Builder builder(String type, String subtype) {
        return new Builder(type, subtype);
    }

    public void report() {
        if (!pmmEnabled) {
            return;
        }
        // Tags come from the base map, extras from the string map, and the long and float maps are
        // passed as they stand.
        CustomReport customReport = new CustomReport.CustomReportBuilder()
                .setReportId(70086L)
                .setTags(baseParams)
                .setExtras(extraParams)
                .setLongFields(longParams)
                .setFloatFields(floatParams)
                .build();
        ITracker.PMMReport().report(customReport);
    }


    public static class Builder {
        private final Map<String, String> baseMap;
        private final Map<String, String> extraStrings;
        private final Map<String, Float> floatValues;
        private final Map<String, Long> longValues;

        public Builder(String type, String subtype) {
            baseMap = new HashMap<>();
            NullSafeOps.safeMapPut(baseMap, "type", type);
            NullSafeOps.safeMapPut(baseMap, "subtype", subtype);
            extraStrings = new HashMap<>();
            floatValues = new HashMap<>();
            longValues = new HashMap<>();
        }

        public Builder addParam(String type, String value) {
            NullSafeOps.safeMapPut(baseMap, type, value);
            return this;
        }

        public Builder addExtra(String type, String value) {
            NullSafeOps.safeMapPut(extraStrings, type, value);
            return this;
        }

        /**
         * Each call creates a new tracker over the same maps, so calling report twice sends two
         * identical reports.
         */
        public void report() {
            PmmTracker pmmTracker = new PmmTracker(this);
            pmmTracker.report();
        }
    }
}
