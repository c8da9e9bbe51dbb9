/*
 * Plain holder grouping the tracing data for one moment: a message id and content, the message
 * traces, the per-message stack collections, the freeze ranges, the CPU usage samples, the pending
 * messages and a foreground flag. All fields are public and mutable, and the constructor stores
 * the given collection references directly.
 */
package com.valdanor.pinduoduo.apm.message;

import java.util.Deque;
import java.util.List;

public class MsgTraceSnapshot {
    public long msgId;
    public Deque<MessageTrace> msgTraces;
    public Deque<MsgStackTraceCollect> msgStackTraceCollects;
    public Deque<StartAndEndTime> freezeTimestamps;
    public List<MessageTrace> pendingMessages;
    public String msgContent;
    public boolean isForeground;
    public Deque<ProcessCpuUsage> processCpuUsages;

    /**
     * The parameter order differs from the field order: msgContent comes before freezeTimestamps,
     * pendingMessages, isForeground and processCpuUsages.
     */
    public MsgTraceSnapshot(long msgId, Deque<MessageTrace> msgTraces, Deque<MsgStackTraceCollect> msgStackTraceCollects, String msgContent, Deque<StartAndEndTime> freezeTimestamps, List<MessageTrace> pendingMessages, boolean isForeground, Deque<ProcessCpuUsage> processCpuUsages) {
        this.msgId = msgId;
        this.msgTraces = msgTraces;
        this.msgStackTraceCollects = msgStackTraceCollects;
        this.msgContent = msgContent;
        this.freezeTimestamps = freezeTimestamps;
        this.pendingMessages = pendingMessages;
        this.isForeground = isForeground;
        this.processCpuUsages = processCpuUsages;
    }
}
