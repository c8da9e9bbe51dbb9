/*
 * Gson-serializable record of one traced message, holding its id, type label, content, timings,
 * CPU duration, stack samples, CPU usage samples and freeze ranges. The constructor sets only the
 * type and id, and setters fill in the rest as tracing proceeds. parseSelfMsgContent derives
 * target, callback and what from the message content string. update puts the instance back into
 * its freshly constructed state, so one object can be reused for the next message instead of
 * allocating a new one.
 */
package com.valdanor.pinduoduo.apm.message;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.apm.looper.MonitorLog;

import java.util.List;

/**
 * @Description message的trace
 */

public class MessageTrace {
    /**
     * Tag passed to MonitorLog by parseSelfMsgContent when the content cannot be parsed.
     */
    private static final String TAG = "Papm.MessageTrace";
    @SerializedName("msg_id")
    private long msgId;

    @SerializedName("msg_type")
    private String msgTraceType;

    /**
     * beginTime and endTime use the short keys b and e, and are public. Within this class they are
     * written only by the paired trace setters and by update.
     */
    @SerializedName("b")
    public long beginTime;
    @SerializedName("e")
    public long endTime;

    @SerializedName("msg_content")
    private String msgContent;

    @SerializedName("msg_count")
    private int msgCount;

    @SerializedName("msg_duration")
    private long wallDuration;

    /**
     * The field starts at -1 and update restores -1 rather than 0, so an unset duration can be
     * told apart from a measured zero.
     */
    @SerializedName("cpu_duration")
    private long cpuDuration = -1;

    @SerializedName("stack_traces")
    private List<MsgStackTrace> msgStackTraces;

    @SerializedName("process_cpu_usages")
    private List<ProcessCpuUsage> processCpuUsages;

    @SerializedName("freeze_times")
    private List<StartAndEndTime> freezeTimestamps;

    /**
     * The JSON key is spelled exactly start_Time, with a capital T, while the end key is end_time;
     * renaming either changes the serialized output.
     */
    @SerializedName("start_Time")
    private long traceStartTime;
    @SerializedName("end_time")
    private long traceEndTime;

    @SerializedName("is_running")
    private boolean isRunning;

    @SerializedName("when")
    private long when;

    @SerializedName("what")
    private int what;
    @SerializedName("callback")
    private String callback;

    @SerializedName("target")
    private String target;

    @SerializedName("is_foreground")
    private boolean isForeground;

    /**
     * Stores the enum's label string rather than the enum itself, so the JSON carries the label
     * text.
     */
    public MessageTrace(MsgTraceType msgTraceType, long msgId) {
        this.msgTraceType = msgTraceType.getLabel();
        this.msgId = msgId;
    }

    public String getCallback() {
        return callback;
    }

    public long getCpuDuration() {
        return cpuDuration;
    }

    public List<StartAndEndTime> getFreezeTimestamps() {
        return freezeTimestamps;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public long getMsgId() {
        return msgId;
    }

    public List<MsgStackTrace> getMsgStackTraces() {
        return msgStackTraces;
    }

    public String getMsgTraceType() {
        return msgTraceType;
    }

    public List<ProcessCpuUsage> getProcessCpuUsages() {
        return processCpuUsages;
    }

    public String getTarget() {
        return target;
    }

    public long getTraceEndTime() {
        return traceEndTime;
    }

    public long getTraceStartTime() {
        return traceStartTime;
    }

    public long getWallDuration() {
        return wallDuration;
    }

    public int getWhat() {
        return what;
    }

    public long getWhen() {
        return when;
    }

    public boolean isForeground() {
        return isForeground;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Runs only when the content starts with ">>>", and splits on single spaces. It takes the last
     * token as what (parsed as an int), the second-to-last as callback and the fourth-to-last as
     * target, and skips the third-to-last. For example, ">>> t1 t2 t3 t4 5" gives 6 tokens, so
     * what=5, callback=t4 and target=t2. Null or other content leaves the fields untouched.
     */
    public void parseSelfMsgContent() {
        try {
            if (msgContent != null && msgContent.startsWith(">>>")) {
                String[] arr = msgContent.split(" ");
                int length = arr.length;
                // Four or fewer tokens are too short to index length-4 safely, so the method logs
                // and returns with no field changed.
                if (length <= 4) {
                    MonitorLog.logfIfEnabled(TAG, "parse msgContent error, msgContent:%s", msgContent);
                    return;
                }
                // what is parsed first, so if the last token is not an integer, the exception
                // fires before callback or target is set.
                setWhat(Integer.parseInt(arr[length - 1]));
                setCallback(arr[length - 2]);
                setTarget(arr[length - 4]);
            }
        } catch (Throwable e) {
            // Any failure is logged with the content and swallowed, so callers never see a parse
            // exception.
            MonitorLog.logfIfEnabled(TAG, "parse msgContent throw:%s, msgContent:%s", e, msgContent);
        }
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public void setCpuDuration(long cpuDuration) {
        this.cpuDuration = cpuDuration;
    }

    public void setForeground(boolean foreground) {
        isForeground = foreground;
    }

    public void setFreezeTimestamps(List<StartAndEndTime> freezeTimestamps) {
        this.freezeTimestamps = freezeTimestamps;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setMsgStackTraces(List<MsgStackTrace> msgStackTraces) {
        this.msgStackTraces = msgStackTraces;
    }

    public void setMsgTraceType(String msgTraceType) {
        this.msgTraceType = msgTraceType;
    }

    public void setProcessCpuUsages(List<ProcessCpuUsage> processCpuUsages) {
        this.processCpuUsages = processCpuUsages;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Sets two separate values in one call: traceEndTime (key end_time) and the public endTime
     * (key e).
     */
    public void setTraceEndTime(long traceEndTime, long end) {
        this.traceEndTime = traceEndTime;
        this.endTime = end;
    }

    /**
     * Sets two separate values in one call: traceStartTime (key start_Time) and the public
     * beginTime (key b).
     */
    public void setTraceStartTime(long traceStartTime, long begin) {
        this.traceStartTime = traceStartTime;
        this.beginTime = begin;
    }

    public void setWallDuration(long wallDuration) {
        this.wallDuration = wallDuration;
    }

    public void setWhat(int what) {
        this.what = what;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    /**
     * Resets every field to its constructor state so one instance can be reused for a new message.
     * processCpuUsages is cleared here as well.
     */
    public void update(MsgTraceType msgTraceType, long msgId) {
        this.msgId = msgId;
        this.msgTraceType = msgTraceType.getLabel();
        msgContent = null;
        msgStackTraces = null;
        freezeTimestamps = null;
        processCpuUsages = null;
        msgCount = 0;
        wallDuration = 0;
        // Returns to -1 to match the field's initializer, not to 0 like the other numeric fields.
        cpuDuration = -1;
        traceStartTime = 0;
        traceEndTime = 0;
        isRunning = false;
        when = 0;
        what = 0;
        callback = null;
        target = null;
        isForeground = false;
        beginTime = 0;
        endTime = 0;
    }
}
