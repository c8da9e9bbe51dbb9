/*
 * Describes how one AB experiment is tracked, filled by Gson from JSON under the @SerializedName
 * names. The top level carries the experiment id and key, a list of ABExpTrackModel match-log
 * entries, related flags, and int switches for tracking, frequency and manual tracking. It also
 * holds three lists of KeyValue groups and a list of ReportStrategy entries, whose shapes the two
 * nested classes define. Every class here is Serializable, so the tree can go through Java
 * serialization when its contents allow it.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * AB实验track配置类
 */
public class AbExpTrackConfigModel implements Serializable {

    /**
     * Value of trackType that marks an experiment for tracking, matching the 1 described on that
     * field; callers can compare getTrackType() against it instead of a bare 1.
     */
    public static final int CAN_TRACK_TYPE = 1;

    @SerializedName("exp_id")
    private String expId;

    @SerializedName("key")
    private String key;

    /**
     * Each element is one page_sn/page_el_sn/op/sub_op record; the list is null, not empty, when
     * match_log is absent from the JSON.
     */
    @SerializedName("match_log")
    private List<ABExpTrackModel> matchLogList;

    @SerializedName("related_flag")
    private List<String> relatedFlag;

    /**
     * 0->不需要track 1->需要track
     */
    @SerializedName("track_type")
    private int trackType;

    /**
     * Int fields keep Java's default 0 when their JSON name is missing, so a 0 frequency or
     * manual_track can mean either an explicit 0 or an absent value.
     */
    @SerializedName("frequency")
    private int frequency;

    @SerializedName("manual_track")
    private int manualTrack;

    /**
     * The pmm, cmt and pmm_error lists share the KeyValue shape, each element being a group id
     * with its own string-to-list map.
     */
    @SerializedName("pmm")
    private List<KeyValue> pmmList;

    @SerializedName("cmt")
    private List<KeyValue> cmtList;

    @SerializedName("pmm_error")
    private List<KeyValue> pmmErrorList;

    @SerializedName("report_strategy")
    private List<ReportStrategy> reportStrategy;

    public String getExpId() {
        return expId;
    }

    public void setExpId(String expId) {
        this.expId = expId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<ABExpTrackModel> getMatchLogList() {
        return matchLogList;
    }

    public void setMatchLogList(List<ABExpTrackModel> matchLogList) {
        this.matchLogList = matchLogList;
    }

    public List<String> getRelatedFlag() {
        return relatedFlag;
    }

    public void setRelatedFlag(List<String> relatedFlag) {
        this.relatedFlag = relatedFlag;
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

    public List<KeyValue> getPmmList() {
        return pmmList;
    }

    public void setPmmList(List<KeyValue> pmmList) {
        this.pmmList = pmmList;
    }

    public List<KeyValue> getCmtList() {
        return cmtList;
    }

    public void setCmtList(List<KeyValue> cmtList) {
        this.cmtList = cmtList;
    }

    public List<KeyValue> getPmmErrorList() {
        return pmmErrorList;
    }

    public void setPmmErrorList(List<KeyValue> pmmErrorList) {
        this.pmmErrorList = pmmErrorList;
    }

    public List<ReportStrategy> getReportStrategy() {
        return reportStrategy;
    }

    public void setReportStrategy(List<ReportStrategy> reportStrategy) {
        this.reportStrategy = reportStrategy;
    }

    @Override
    public String toString() {
        // Nested ABExpTrackModel and ReportStrategy elements print through their own toString,
        // while KeyValue does not override it and so prints in Object's default class-and-hash
        // form.
        return "AbExpTrackConfigModel{" +
                "expId='" + expId + '\'' +
                ", key='" + key + '\'' +
                ", matchLogList=" + matchLogList +
                ", relatedFlag=" + relatedFlag +
                ", trackType=" + trackType +
                ", frequency=" + frequency +
                ", manualTrack=" + manualTrack +
                ", pmmList=" + pmmList +
                ", cmtList=" + cmtList +
                ", pmmErrorList=" + pmmErrorList +
                ", reportStrategy=" + reportStrategy +
                '}';
    }

    /**
     * One group entry: a numeric group_id and key_vals, a map from each key to a list of string
     * values; groupId stays 0 and the map null when absent.
     */
    public static class KeyValue implements Serializable {
        @SerializedName("group_id")
        private long groupId;
        @SerializedName("key_vals")
        private Map<String, List<String>> keyValues;

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public Map<String, List<String>> getKeyValues() {
            return keyValues;
        }

        public void setKeyValues(Map<String, List<String>> keyValues) {
            this.keyValues = keyValues;
        }
    }

    /**
     * Report settings: two int arrays, vids and times, and an int delay, taken as-is from JSON;
     * the getters return the stored arrays themselves, so changing a returned array changes this
     * object.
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

        @Override
        public String toString() {
            // Arrays.toString prints array contents such as [1, 2] and prints null for an absent
            // array, where plain concatenation would give only a type-and-hash form.
            return "ReportStrategy{" +
                    "vids=" + Arrays.toString(vids) +
                    ", times=" + Arrays.toString(times) +
                    ", delay=" + delay +
                    '}';
        }
    }
}
