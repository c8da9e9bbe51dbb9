/*
 * Records one finished network task: its uri, time taken, bytes sent and received, error code,
 * link type, task id and remote IP. All eight are set once in the constructor and read through
 * getters. equals and hashCode both use all eight fields, so two records match only when every
 * field does.
 */
package com.valdanor.basiccomponent.titan.info;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class TaskInfo {
    /**
     * Values for type as its field comment describes it: 1 for a long link, 2 for a short link;
     * POLLING_TASK_ID is a separate negative taskId value.
     */
    public static final int LONGLINK = 1;
    public static final int SHORTLINK = 2;
    public static final int POLLING_TASK_ID = -2;

    private String cgi;                  // uri
    private int taskTime;               // 耗时
    private int sendSize;               // 发送的数据量
    private int receiveSize;            // 接收的数据量
    private int code;                   // errCode
    private int type;                   // 长连或短连
    private int taskId;
    private String remoteIP;

    public TaskInfo(String cgi, int taskTime, int sendSize, int receiveSize, int code, int type, int taskId, String remoteIP) {
        this.cgi = cgi;
        this.taskTime = taskTime;
        this.sendSize = sendSize;
        this.receiveSize = receiveSize;
        this.code = code;
        this.type = type;
        this.taskId = taskId;
        this.remoteIP = remoteIP;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // TaskInfo.
        if (o == null || getClass() != o.getClass()) return false;

        TaskInfo taskInfo = (TaskInfo) o;

        if (taskTime != taskInfo.taskTime) return false;
        if (sendSize != taskInfo.sendSize) return false;
        if (receiveSize != taskInfo.receiveSize) return false;
        if (code != taskInfo.code) return false;
        if (type != taskInfo.type) return false;
        if (taskId != taskInfo.taskId) return false;
        // Two null cgi values count as equal; a null on only one side does not.
        if (cgi != null ? !NullSafeOps.safeStringEquals(cgi, taskInfo.cgi) : taskInfo.cgi != null)
            return false;
        return remoteIP != null ? NullSafeOps.safeStringEquals(remoteIP, taskInfo.remoteIP) : taskInfo.remoteIP == null;
    }

    public String getCgi() {
        return cgi;
    }

    public int getCode() {
        return code;
    }

    public int getReceiveSize() {
        return receiveSize;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getSendSize() {
        return sendSize;
    }

    public int getTaskId() {
        return taskId;
    }

    public int getTaskTime() {
        return taskTime;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Folds the same eight fields as equals with multiplier 31, so equal records always hash
        // alike. Example: cgi and remoteIP null, taskTime 1, everything else 0 gives 1, 31, 961,
        // 29791, 923521, 28629151, then 887503681. Larger values overflow int and wrap, which
        // hashing tolerates.
        int result = cgi != null ? NullSafeOps.safeStringHashCode(cgi) : 0;
        result = 31 * result + taskTime;
        result = 31 * result + sendSize;
        result = 31 * result + receiveSize;
        result = 31 * result + code;
        result = 31 * result + type;
        result = 31 * result + taskId;
        result = 31 * result + (remoteIP != null ? NullSafeOps.safeStringHashCode(remoteIP) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TaskInfo{" +
                "cgi='" + cgi + '\'' +
                ", taskTime=" + taskTime +
                ", sendSize=" + sendSize +
                ", receiveSize=" + receiveSize +
                ", code=" + code +
                ", type=" + type +
                ", taskId=" + taskId +
                ", remoteIP='" + remoteIP + '\'' +
                '}';
    }
}
