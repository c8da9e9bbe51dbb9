/*
 * Appends load-step timing text to a LoadRecord's log buffer. Any exception from the append is
 * caught and logged under the record's loadId, so callers never see it.
 */
package com.bumptech.glide.monitor;

import com.bumptech.glide.load.loader.LoadRecord;
import com.valdanor.core.log.Logger;

public class CostTimeLog {

    public static void appendStep(LoadRecord loadRecord, String coreStep, long costTime) {
        try {
            // The step name is followed directly by the cost, with no separator, so "decode" and
            // 12 give "decode12".
            loadRecord.logBuffer.append(coreStep).append(costTime);
        } catch (Exception e) {
            Logger.e("Image.LoadSteps", "appendCostTimeLog loadId:" + loadRecord.loadId + ", coreStep:" + coreStep + ", occur e:" + e);
        }
    }

    public static void appendStepWithTime(LoadRecord loadRecord, String coreStepWithTime) {
        try {
            // The caller supplies text that already holds the time.
            loadRecord.logBuffer.append(coreStepWithTime);
        } catch (Exception e) {
            Logger.e("Image.LoadSteps", "appendCostTimeLog loadId:" + loadRecord.loadId + ", coreStepWithTime:" + coreStepWithTime + ", occur e:" + e);
        }
    }

}
