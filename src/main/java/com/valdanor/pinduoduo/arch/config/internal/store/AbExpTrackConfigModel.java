/*
 * Serializable model of one AB tracking config: an experiment id, a key, match-log entries,
 * related flags, three integer settings, three lists of ExpGroup and a list of report strategies.
 * Its SerializedName names match the keys that AbExpTrackConfigAdapter reads, so Gson and the
 * adapter fill the same fields. Lists and arrays are stored and returned as given, not copied.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AbExpTrackConfigModel implements Serializable {

    /**
     * Strings and lists stay null when their key is absent from the JSON.
     */
    @SerializedName("exp_id")
    private String expId;
    @SerializedName("key")
    private String key;
    @SerializedName("match_log")
    private List<AbExpTrackModel> matchLog;
    @SerializedName("related_flag")
    private List<String> relatedFlags;
    /**
     * The three int settings default to 0 when absent, so 0 cannot be told apart from a missing
     * value.
     */
    @SerializedName("track_type")
    private int trackType;
    @SerializedName("frequency")
    private int frequency;

    @SerializedName("manual_track")
    private int manualTrack;
    @SerializedName("pmm")
    private List<ExpGroup> pmm;
    @SerializedName("cmt")
    private List<ExpGroup> cmt;
    @SerializedName("pmm_error")
    private List<ExpGroup> pmmError;
    @SerializedName("report_strategy")
    private List<ReportStrategy> reportStrategy;

    public void setExpId(String expId) {
        this.expId = expId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this model.
     */
    public List<AbExpTrackModel> getMatchLog() {
        return matchLog;
    }

    public void setMatchLog(List<AbExpTrackModel> matchLog) {
        this.matchLog = matchLog;
    }

    public List<String> getRelatedFlags() {
        return relatedFlags;
    }

    public void setRelatedFlags(List<String> relatedFlags) {
        this.relatedFlags = relatedFlags;
    }

    public int getTrackType() {
        return trackType;
    }

    public void setTrackType(int trackType) {
        this.trackType = trackType;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getManualTrack() {
        return manualTrack;
    }

    public void setManualTrack(int manualTrack) {
        this.manualTrack = manualTrack;
    }

    public List<ExpGroup> getPmm() {
        return pmm;
    }

    public void setPmm(List<ExpGroup> pmm) {
        this.pmm = pmm;
    }

    public void setCmt(List<ExpGroup> cmt) {
        this.cmt = cmt;
    }

    public List<ExpGroup> getPmmError() {
        return pmmError;
    }

    public void setPmmError(List<ExpGroup> pmmError) {
        this.pmmError = pmmError;
    }

    public List<ReportStrategy> getReportStrategy() {
        return reportStrategy;
    }

    public void setReportStrategy(List<ReportStrategy> reportStrategy) {
        this.reportStrategy = reportStrategy;
    }

    /**
     * Labels some fields differently from their names; for example, matchLog prints as
     * matchLogList.
     */
    @Override
    public String toString() {
        return "AbExpTrackConfigModel{" +
                "expId='" + expId + '\'' +
                ", key='" + key + '\'' +
                ", matchLogList=" + matchLog +
                ", relatedFlag=" + relatedFlags +
                ", trackType=" + trackType +
                ", frequency=" + frequency +
                ", manualTrack=" + manualTrack +
                ", pmmList=" + pmm +
                ", cmtList=" + cmt +
                ", pmmErrorList=" + pmmError +
                ", reportStrategy=" + reportStrategy +
                '}';
    }

    /**
     * One experiment group: a numeric id and a map from each key to a list of string values, read
     * from "group_id" and "key_vals".
     */
    public static class ExpGroup implements Serializable {

        @SerializedName("group_id")
        private long groupId;
        @SerializedName("key_vals")
        private Map<String, List<String>> keyVals;

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public Map<String, List<String>> getKeyVals() {
            return keyVals;
        }

        public void setKeyVals(Map<String, List<String>> keyVals) {
            this.keyVals = keyVals;
        }

    }

    /**
     * A report strategy holds two int arrays and an int delay. The getters return the arrays
     * themselves.
     */
    public static class ReportStrategy implements Serializable {
        @SerializedName("vids")
        private int[] vids;
        @SerializedName("times")
        private int[] times;
        @SerializedName("delay")
        private int delay;

        public int[] getVids() {
            return vids;
        }

        public void setVids(int[] vids) {
            this.vids = vids;
        }

        public int[] getTimes() {
            return times;
        }

        public void setTimes(int[] times) {
            this.times = times;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        /**
         * Arrays.toString prints a null array as "null" and {1, 2} as "[1, 2]".
         */
        @Override
        public String toString() {
            return "ReportStrategy{" +
                    "vids=" + Arrays.toString(vids) +
                    ", times=" + Arrays.toString(times) +
                    ", delay=" + delay +
                    '}';
        }
    }
}
