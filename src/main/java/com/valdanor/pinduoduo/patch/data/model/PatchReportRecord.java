/*
 * Pairs a patch version with the action codes already recorded for it, serialized by Gson under
 * the same field names.
 */
package com.valdanor.pinduoduo.patch.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PatchReportRecord {
    @SerializedName("patchVersion")
    private long patchVersion;

    @SerializedName("reportActionRecord")
    private List<Integer> reportActionRecord = new ArrayList<>();

    public long getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(long patchVersion) {
        this.patchVersion = patchVersion;
    }

    /**
     * Returns the live list, so callers add codes to it directly; a freshly constructed record
     * starts with an empty list rather than null.
     */
    public List<Integer> getReportActionRecord() {
        return reportActionRecord;
    }
}
