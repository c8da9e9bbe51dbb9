/*
 * Turns AlmightyReporter calls into calls on the process-wide ReportBridge, looked up at each
 * report, so a bridge set later is still used. Counts pass straight through. The untyped reportKV
 * drops a fixed set of event ids for a few groups, then sorts each entry into tag, string, long or
 * float maps. It then picks the ReportBridge record method that matches which maps are present.
 * The typed reportKV and reportPMM skip that filtering and sorting. Every method logs a warning
 * and returns when no bridge is set.
 */
package com.valdanor.almighty.bootstrap.reporting;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.almighty.report2.ReportBridge;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultReporter implements AlmightyReporter {

    /**
     * Keys in this set are sent as tags instead of metrics. It is empty until setTags is called,
     * so by default every key becomes a long, float or string value.
     */
    private Set<String> tags = Collections.unmodifiableSet(new HashSet<String>());

    private final Set<Integer> ignoredEventIds = new HashSet<>();
    private final Set<Integer> filteredGroupIds = new HashSet<>();

    public DefaultReporter(Context context) {
        initIgnoreSets();
    }

    // events in ignoredEventIds are dropped when reported for one of filteredGroupIds
    private void initIgnoreSets() {
        ignoredEventIds.add(2);
        ignoredEventIds.add(5);
        ignoredEventIds.add(6);
        ignoredEventIds.add(7);
        ignoredEventIds.add(8);
        ignoredEventIds.add(9);
        ignoredEventIds.add(10);
        ignoredEventIds.add(13);
        ignoredEventIds.add(14);

        filteredGroupIds.add(10066);
        filteredGroupIds.add(10208);
        filteredGroupIds.add(10025);
    }

    /**
     * Same as reporting a count of 1.
     */
    @Override
    public void reportCount(int groupId, int eventId) {
        reportCount(groupId, eventId, 1);
    }

    @Override
    public void reportCount(int groupId, int eventId, int count) {
        ReportBridge cmtReporter = ReportBridge.getInstance();
        if (null == cmtReporter) {
            Logger.w("Almighty.AlmightyReporterImpl", "reportCount, cmtReporter is null");
            return;
        }
        cmtReporter.recordCounts(groupId, eventId, count);
    }

    /**
     * Sends a count of 1 through the same recordCounts call that reportCount uses.
     */
    @Override
    public void reportCountDaily(int groupId, int eventId) {
        ReportBridge cmtReporter = ReportBridge.getInstance();
        if (null == cmtReporter) {
            Logger.w("Almighty.AlmightyReporterImpl", "reportCount, cmtReporter is null");
            return;
        }
        cmtReporter.recordCounts(groupId, eventId, 1L);
    }

    @Override
    public void reportKV(int groupId, Map<String, Object> kvMap) {
        Object eventIdObj = NullSafeOps.safeMapGet(kvMap, "EventId");
        // Filtering applies only when EventId is a Number. With groupId 10066 and EventId 5 the
        // report is dropped. An EventId given as the String "5", or no EventId at all, lets it
        // through.
        if (eventIdObj instanceof Number) {
            if (filteredGroupIds.contains(groupId) && ignoredEventIds.contains(((Number) eventIdObj).intValue())) {
                Logger.d("TAG", "reportKV: groupId:%d eventId: %d is ignore",
                        groupId, ((Number) eventIdObj).intValue());
                return;
            }
        }
        ReportBridge cmtReporter = ReportBridge.getInstance();
        if (null == cmtReporter) {
            Logger.w("Almighty.AlmightyReporterImpl", "reportKV, cmtReporter is null");
            return;
        }

        // Local map that collects tag values; the tags field only decides which keys land here.
        Map<String, String> tags = new HashMap<>();
        Map<String, String> strings = null;
        Map<String, Float> floats = null;
        Map<String, Long> longs = null;

        for (Map.Entry<String, Object> entry : kvMap.entrySet()) {
            final String mKey = entry.getKey();
            // Null or empty keys are dropped.
            if (TextUtils.isEmpty(mKey)) {
                continue;
            }
            final Object mValue = entry.getValue();

            // Tag values are always strings: a Boolean becomes "1" or "0", null becomes "" and
            // anything else uses toString().
            if (this.tags.contains(mKey)) {
                String value = "";
                if (null != mValue) {
                    if (mValue instanceof Boolean) {
                        value = UnboxGuard.unboxBoolean((Boolean) mValue) ? "1" : "0";
                    } else {
                        value = mValue.toString();
                    }
                }
                NullSafeOps.safeMapPut(tags, mKey, value);
                continue;
            }

            // Boxed integral numbers and Booleans go to longs, and Float and Double go to floats,
            // where a Double loses precision. Everything else, including null and other Number
            // types such as BigDecimal, goes to strings. Each map is created lazily, so null means
            // no entry of that kind. Example: {"cost": 1.5, "ok": true, "name": "x"} gives longs
            // {ok=1}, floats {cost=1.5} and strings {name=x}.
            if (mValue instanceof Long || mValue instanceof Integer
                    || mValue instanceof Short || mValue instanceof Byte) {
                if (null == longs) {
                    longs = new HashMap<>();
                }
                NullSafeOps.safeMapPut(longs, mKey, ((Number) mValue).longValue());
            } else if (mValue instanceof Boolean) {
                if (null == longs) {
                    longs = new HashMap<>();
                }
                NullSafeOps.safeMapPut(longs, mKey, UnboxGuard.unboxBoolean((Boolean) mValue) ? 1L : 0L);
            } else if (mValue instanceof Float || mValue instanceof Double) {
                if (null == floats) {
                    floats = new HashMap<>();
                }
                NullSafeOps.safeMapPut(floats, mKey, ((Number) mValue).floatValue());
            } else {
                if (null == strings) {
                    strings = new HashMap<>();
                }
                String value = "";
                if (null != mValue) {
                    value = mValue.toString();
                }
                NullSafeOps.safeMapPut(strings, mKey, value);
            }
        }

        // A map holding only tag keys, or no usable keys at all, is not reported.
        if (null == longs && null == floats && null == strings) {
            Logger.w("Almighty.AlmightyReporterImpl", "reportKV, empty kv");
            return;
        }
        // The bridge always receives a non-null strings map, even when every entry was numeric.
        if (null == strings) {
            strings = new HashMap<>(0);
        }
        // The record method is chosen by which numeric maps exist. The example above has both, so
        // it goes to recordAllMetrics.
        if (null == longs && null == floats) {
            cmtReporter.recordStrings(groupId, tags, strings);
        } else if (null == longs && null != floats) {
            cmtReporter.recordFloatMetrics(groupId, tags, strings, floats);
        } else if (null != longs && null == floats) {
            cmtReporter.recordLongMetrics(groupId, tags, strings, longs);
        } else {
            cmtReporter.recordAllMetrics(groupId, tags, strings, floats, longs);
        }
    }

    @Override
    public void reportKV(int groupId, Map<String, String> tagsMap, Map<String, String> stringsMap,
                         Map<String, Long> longsMap, Map<String, Float> floatsMap) {
        ReportBridge cmtReporter = ReportBridge.getInstance();
        if (null == cmtReporter) {
            Logger.w("Almighty.AlmightyReporterImpl", "reportKV, cmtReporter is null");
            return;
        }
        // Unlike the untyped reportKV, no event filtering and no empty check happen here. Passing
        // all four maps as null still results in recordStrings with two empty maps.
        if (null == tagsMap) {
            tagsMap = new HashMap<>(0);
        }

        if (null == stringsMap) {
            stringsMap = new HashMap<>(0);
        }

        // Null numeric maps select a narrower record method instead of being replaced with empty
        // maps.
        if (null == longsMap && null == floatsMap) {
            cmtReporter.recordStrings(groupId, tagsMap, stringsMap);
        } else if (null == longsMap) {
            cmtReporter.recordFloatMetrics(groupId, tagsMap, stringsMap, floatsMap);
        } else if (null == floatsMap) {
            cmtReporter.recordLongMetrics(groupId, tagsMap, stringsMap, longsMap);
        } else {
            cmtReporter.recordAllMetrics(groupId, tagsMap, stringsMap, floatsMap, longsMap);
        }
    }

    @Override
    public void reportPMM(long groupId, Map<String, String> tagsMap, Map<String, String> stringsMap,
                          Map<String, Long> longsMap, Map<String, Float> floatsMap) {
        // The long groupId is narrowed to int, so values outside the int range wrap; for example,
        // 4294967297L becomes 1.
        reportKV((int) groupId, tagsMap, stringsMap, longsMap, floatsMap);
    }

    @Override
    public void setTags(Set<String> tags) {
        // Keeps a read-only view of the caller's set, so later changes to that set still change
        // which keys are tags. A null set throws NullPointerException.
        this.tags = Collections.unmodifiableSet(tags);
    }
}
