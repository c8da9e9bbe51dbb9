/*
 * Task config whose report id comes from the JSON report_id key, defaulting to -1.
 */
package com.valdanor.pinduoduo.minos.v2.config;

import com.google.gson.annotations.SerializedName;

public class BizTaskConfig extends BaseTaskConfig {

    @SerializedName("report_id")
    protected long reportId = -1;

    public long getReportId() {
        return reportId;
    }
}
