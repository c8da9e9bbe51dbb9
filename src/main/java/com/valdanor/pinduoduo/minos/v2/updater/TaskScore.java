/*
 * Gson model of one entry in the mapping response. It holds a task id, device and model scores,
 * the model average result, a sync code checked against the constants below, and nested
 * server-side system details. getFinalScore chooses which score is used, and the SystemInfo
 * getters expose the nested values directly.
 */
package com.valdanor.pinduoduo.minos.v2.updater;

import com.google.gson.annotations.SerializedName;

public class TaskScore {

    /**
     * ScoreUpdater compares codes against SYNC_SUCSESS alone, so any other code, including the -1
     * default, marks the task as failed.
     */
    public static final int SYNC_SUCSESS = 1000;
    public static final int SYNC_QUERY_RESULT_FAILED = 1001;
    public static final int SYNC_MAPPING_RESULT_FAILED = 1002;
    public static final int SYNC_BOTH_FAILED = 1003;
    @SerializedName("task_id")
    private String taskId = "";
    /**
     * The numeric fields default to -1, and the default stays when the key is missing from the
     * JSON.
     */
    @SerializedName("device_score")
    private int deviceScore = -1;
    @SerializedName("model_score")
    private int modelScore = -1;
    @SerializedName("model_average_result")
    private float modelAverageResult = -1f;
    @SerializedName("code")
    private int code = -1;
    @SerializedName("msg")
    private SystemInfo msg = new SystemInfo();

    public int getCode() {
        return code;
    }

    public int getDeviceScore() {
        return deviceScore;
    }

    /**
     * Falls back to modelScore when deviceScore is missing (-1) or differs from it by more than 2.
     * For example, device 7 with model 4 gives 4, and device 5 with model 4 gives 5. When both are
     * -1, the result is -1.
     */
    public int getFinalScore() {
        if (deviceScore == -1) {
            return modelScore;
        }
        if (Math.abs(deviceScore - modelScore) > 2) {
            return modelScore;
        }
        return deviceScore;
    }

    public String getMappingOSVersion() {
        return msg.mappingOSVersion;
    }

    public String getModel() {
        return msg.model;
    }

    public float getModelAverageResult() {
        return modelAverageResult;
    }

    public int getModelScore() {
        return modelScore;
    }

    public String getOSVersion() {
        return msg.osVersion;
    }

    public String getPlatform() {
        return msg.platform;
    }

    public String getTaskId() {
        return taskId;
    }

    @Override
    public String toString() {
        return "{" + "taskId='" + taskId + '\'' + ", deviceScore=" + deviceScore + ", modelScore=" + modelScore
                + ", modelAverageResult=" + modelAverageResult + ", code=" + code + ", msg=" + msg
                + '}';
    }

    /**
     * Server-side system details under msg. Each field defaults to an empty string when its key is
     * missing.
     */
    public static class SystemInfo {
        @SerializedName("os_version")
        private String osVersion = "";
        @SerializedName("mapping_os_version")
        private String mappingOSVersion = "";
        @SerializedName("model")
        private String model = "";
        @SerializedName("platform")
        private String platform = "";

        @Override
        public String toString() {
            return "{" + "os_version='" + osVersion + '\'' + ", mapping_os_version='"
                    + mappingOSVersion + '\'' + ", model='" + model + '\'' + ", platform='"
                    + platform + '\'' + '}';
        }
    }

}
