/*
 * Checks that every non-empty key in the "mango_ab" store resolves to the same value through
 * RemoteConfig as the experiment record in "mango_ab_exp" gives it, and reports each mismatch to
 * the tracker. It runs only in the main process and only when its AB switch is on. Each mismatch
 * sends one "keyValue" report. A final "migrateNum" report carries the number of keys checked and
 * the number that differed.
 */
package com.valdanor.pinduoduo.arch.config.security;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.internal.util.MapBuilder;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.arch.config.model.ValueBox;

import java.util.Map;

public class MonitorMigrateAbTask {
    public static void runMigrateReport() {
        if (!ProcessUtils.isMainProcess() || !AbTest.isTrue("open_monitor_migrate_ab_task_7430", false)) {
            return;
        }

        Logger.i("PinRC.MonitorMigrateAbTask", "start report migrate volantis ab");
        ConfigStore mangoStore = RemoteConfig.getProvider().getConfigStore("mango_ab", true).get();
        String[] allKeys = mangoStore.getAllKeys();
        // An empty key list returns before the summary, so no "migrateNum" report is sent either.
        if (allKeys == null || allKeys.length <= 0) {
            return;
        }
        Logger.i("PinRC.MonitorMigrateAbTask", "allKeys size is %s", allKeys.length);

        ConfigStore mangoExpStore = RemoteConfig.getProvider().getConfigStore("mango_ab_exp", true).get();

        long migrateToAbTestNum = 0L;
        long notEqualNum = 0L;
        for (String key : allKeys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            migrateToAbTestNum++;
            String abTestValue = resolveAbValue(mangoExpStore, key, "defVal");
            // Reading the key once with default false and once with default true shows whether
            // RemoteConfig holds it: equal results mean a stored value, and different results mean
            // each call returned its default.
            String volantisValue = String.valueOf(RemoteConfig.getInstance().getBooleanOrDefault(key, false));
            String defaultTrue = String.valueOf(RemoteConfig.getInstance().getBooleanOrDefault(key, true));
            // abTestValue 为defVal 的时候，会按照本地默认值取值
            if (!(TextUtils.equals(volantisValue, defaultTrue) && TextUtils.equals(volantisValue, abTestValue))
                    && !(!TextUtils.equals(volantisValue, defaultTrue) && NullSafeOps.safeEquals("defVal", abTestValue))) {
                // A key counts as equal in two cases: RemoteConfig holds it and its value matches
                // the experiment value (both "true"), or RemoteConfig lacks it and the experiment
                // value is the "defVal" marker. Anything else is counted, e.g. a stored "false"
                // against "defVal".
                notEqualNum++;
                Logger.e("PinRC.MonitorMigrateAbTask", "not equal, key: %s, volantis_value: %s, abtest_value: %s", key, volantisValue, abTestValue);
                Map<String, String> dimension = MapBuilder.of("type", "keyValue")
                        .put("key", key)
                        .put("volantis_value", volantisValue)
                        .put("abtest_value", abTestValue)
                        .put("is_equal", "false")
                        .getMap();
                reportToTracker(dimension, null);
            }
        }

        Map<String, String> dimensionSum = MapBuilder.of("type", "migrateNum").getMap();
        Map<String, Long> metricMap = MapBuilder.of("migrate_num", migrateToAbTestNum).put("not_equal", notEqualNum).getMap();
        Logger.i("PinRC.MonitorMigrateAbTask", "migrate to abtest num is %s", migrateToAbTestNum);
        reportToTracker(dimensionSum, metricMap);
    }

    /**
     * Returns defVal when the store has no flag for the key, the payload is empty, or the JSON
     * does not yield an item; otherwise it returns the item's value.
     */
    private static String resolveAbValue(ConfigStore mangoExpStore, String key, String defVal) {
        ValueBox valueLite = mangoExpStore.getValueOrNull(key, defVal);
        if (!valueLite.isFlag()) {
            return defVal;
        }
        String expValue = (String) valueLite.getPayload();
        if (TextUtils.isEmpty(expValue)) {
            return defVal;
        }

        AbExpPairs.ExpItemWrapper wrapper = GsonUtil2.fromJsonClass(expValue, AbExpPairs.ExpItemWrapper.class);
        if (wrapper != null && wrapper.item != null) {
            return wrapper.item.value;
        }
        return defVal;
    }

    /**
     * Per-key reports pass a null metric map, and the summary report passes the two counts; both
     * use the fixed report id 91328.
     */
    private static void reportToTracker(Map<String, String> dimension, Map<String, Long> metricMap) {
        CustomReport customReport = new CustomReport.CustomReportBuilder()
                .setReportId(91328L)
                .setTags(dimension)
                .setLongFields(metricMap)
                .build();
        ITracker.PMMReport().report(customReport);
    }
}
