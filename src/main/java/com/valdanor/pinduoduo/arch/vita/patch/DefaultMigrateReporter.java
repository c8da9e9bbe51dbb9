/*
 * Turns migration and update events into detailed-stats reports. Every method builds a string
 * event map tagged with a "type" of migrateSum, migrateResult or update. It passes that map to the
 * shared reporter under the same id 91409L, together with either a numeric value map or a string
 * extra map.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;

import java.util.Map;

public class DefaultMigrateReporter implements MigrateReporter {
    @Override
    public void reportMigrateSum(long localCompCount, long oldDirCompCount, long shouldMigrateCount) {
        Map<String, String> event = ConcurrentMapBuilder.of("type", "migrateSum").getMap();
        // Counts go in the last, numeric slot of onDetailedStats. The two string-only methods
        // below pass null there and use the extra slot instead.
        Map<String, Long> value = ConcurrentMapBuilder.of("totalCount", localCompCount)
                .put("oldCount", oldDirCompCount).put("migrateCount", shouldMigrateCount)
                .getMap();

        VitaContext.getReporter().onDetailedStats(91409L, event, null, null, value);
    }

    @Override
    public void reportMigrateResult(String compName, String result, String version, String failType, String errorMsg) {
        // DefaultUpgradingCompPool passes "" for failType and errorMsg on success, so successes
        // and failures send the same set of keys.
        Map<String, String> event = ConcurrentMapBuilder.of("type", "migrateResult")
                .put("compName", compName).put("result", result).put("failType", failType)
                .getMap();

        Map<String, String> extra = ConcurrentMapBuilder.of("version", version)
                .put("errMsg", errorMsg).getMap();

        VitaContext.getReporter().onDetailedStats(91409L, event, extra, null, null);
    }

    @Override
    public void reportUpdate(String compName, String mode, String oldVersion, String version) {
        Map<String, String> event = ConcurrentMapBuilder.of("type", "update").put("compName", compName)
                .put("mode", mode).getMap();

        Map<String, String> extra = ConcurrentMapBuilder.of("oldVersion", oldVersion).put("newVersion", version).getMap();

        VitaContext.getReporter().onDetailedStats(91409L, event, extra, null, null);
    }
}
