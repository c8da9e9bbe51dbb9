/*
 * Holds the result of one detection window: the thresholds in force, a flag, a timestamp and a
 * list of exceed entries, each carrying per-key deltas. The manager fills it through addExceed and
 * sets hasExceed itself, and the tracker then reads the thresholds and entries to build reports.
 */
package com.valdanor.pinduoduo.power_monitor.exceed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExceedInfoData {

    /**
     * One threshold breach: its category, a formatted name, and a map from record key to that
     * key's change over the window.
     */
    public static class ExceedInfo {
        private final String exceedType;
        private final String exceedName;
        private final Map<String, Object> exceedDetailList = new HashMap<>();

        /**
         * putAll copies the caller's map, so later edits to it do not show here; a null detailList
         * throws NullPointerException.
         */
        public ExceedInfo(String exceedType, String exceedName, Map<String, Object> detailList) {
            this.exceedType = exceedType;
            this.exceedName = exceedName;
            this.exceedDetailList.putAll(detailList);
        }

        /**
         * Returns the internal map itself, so callers can change this entry's details.
         */
        public Map<String, Object> getExceedDetailList() {
            return this.exceedDetailList;
        }

        public String getExceedName() {
            return this.exceedName;
        }

        public String getExceedType() {
            return this.exceedType;
        }

        @Override
        public String toString() {
            return "ExceedInfo{" +
                    "exceedType='" + exceedType + '\'' +
                    ", exceedName='" + exceedName + '\'' +
                    ", exceedDetailList=" + exceedDetailList +
                    '}';
        }
    }

    public boolean hasExceed = false;
    public long createTime;
    public int rate;
    public int alarmCntThreshold;
    public int wakelockTimeThreshold;
    public int wakelockCntThreshold;
    public final List<ExceedInfo> exceedInfoData = new ArrayList<>();

    /**
     * Argument order is rate, alarm count, wakelock count, wakelock time; swapping the two
     * wakelock values would compile but report the wrong thresholds.
     */
    public ExceedInfoData(int rate, int alarmCntThreshold, int wakelockCntThreshold, int wakelockTimeThreshold) {
        this.rate = rate;
        this.alarmCntThreshold = alarmCntThreshold;
        this.wakelockTimeThreshold = wakelockTimeThreshold;
        this.wakelockCntThreshold = wakelockCntThreshold;
    }

    public void addExceed(String exceedType, String exceedName, Map<String, Object> detailList) {
        this.exceedInfoData.add(new ExceedInfo(exceedType, exceedName, detailList));
    }

    @Override
    public String toString() {
        return "ExceedInfoData{" +
                "hasExceed=" + hasExceed +
                ", createTime=" + createTime +
                ", exceedInfoData=" + exceedInfoData +
                '}';
    }
}
